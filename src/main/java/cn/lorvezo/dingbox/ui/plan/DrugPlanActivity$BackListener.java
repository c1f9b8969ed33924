package cn.lorvezo.dingbox.ui.plan;

/**
 * Back handler set by DrugAddFragment; the activity holds at most one.
 */
public interface DrugPlanActivity$BackListener {
    void onBack();
}
