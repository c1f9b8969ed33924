package cn.lorvezo.dingbox.ui.plan;

class PlanDetailActivity$1 implements PlanDetailDateFragment$callBackDate {
    final PlanDetailActivity activity;

    PlanDetailActivity$1(PlanDetailActivity planDetailActivity) {
        this.activity = planDetailActivity;
    }

    @Override
    public void onTitleChanged(String title) {
        activity.titleView.setText(title);
    }

    @Override
    public void onDateRangeChanged(String date, int range) {
        // A range of 365 days or more counts as over a year: 364 gives false, 365 gives true.
        boolean overYear = range >= 365;
        activity.drugFragment.updateRange(date, overYear);
    }

    @Override
    public void onDateSelected(String date) {
        // Later read by createRootLayout and by the push receiver's refresh.
        activity.currentDate = date;
        activity.drugFragment.showDate(date);
    }
}
