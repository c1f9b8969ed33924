package cn.lorvezo.dingbox.ui.plan;

/**
 * dateStr has the form year-month-day with no zero padding; displayStr is the wheel label.
 */
public interface PickDateDialog$DateChangeListener {
    void onDateChanged(String dateStr, String displayStr);
}
