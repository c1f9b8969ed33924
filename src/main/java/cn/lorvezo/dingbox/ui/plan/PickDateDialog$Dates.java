package cn.lorvezo.dingbox.ui.plan;

import java.util.ArrayList;

/**
 * Parallel lists: the same index is the same day, with the label shown and the value reported.
 */
public class PickDateDialog$Dates {
    ArrayList<String> displayList;
    ArrayList<String> valueList;

    public void setDisplayList(ArrayList<String> displayList) {
        this.displayList = displayList;
    }

    public void setValueList(ArrayList<String> valueList) {
        this.valueList = valueList;
    }
}
