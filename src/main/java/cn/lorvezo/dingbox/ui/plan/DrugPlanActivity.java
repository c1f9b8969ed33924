package cn.lorvezo.dingbox.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.lorvezo.dingbox.R$id;
import cn.lorvezo.dingbox.R$layout;
import cn.lorvezo.dingbox.ui.base.BaseActivity;

/**
 * Hosts the plan screens. View mode shows the drug list; edit mode opens PlanDetailActivity and
 * closes itself.
 */
public class DrugPlanActivity extends BaseActivity {

    private boolean viewOnly;
    DrugPlanActivity$BackListener backListener;

    public static void startEdit(Context context) {
        Intent intent = new Intent(context, DrugPlanActivity.class);
        intent.putExtra("viewOrEdit", false);
        context.startActivity(intent);
    }

    public static void startView(Context context) {
        Intent intent = new Intent(context, DrugPlanActivity.class);
        intent.putExtra("viewOrEdit", true);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R$layout.ding_drugplan_activity;
    }

    @Override
    public void initContent() {
        // Must run first: it sets viewOnly. A missing extra counts as view mode.
        createRootLayout();
        if (viewOnly) {
            f().a()
                    .b(R$id.ding_drugplan_activity_frame_container, new AddOrEditDrugListFragment(), AddOrEditDrugListFragment.class.getSimpleName())
                    .c();
        } else {
            startActivity(new Intent(this, PlanDetailActivity.class));
            finish();
        }
    }

    @Override
    public void initData() {

    }

    public void createRootLayout() {
        viewOnly = getIntent().getBooleanExtra("viewOrEdit", true);
    }

    public void setBackListener(DrugPlanActivity$BackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * A listener that wants the default behaviour must call hasBackStack, not onBackPressed, or it
     * is called again.
     */
    @Override
    public void onBackPressed() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Default back handling, ignoring any listener.
     */
    public void hasBackStack() {
        super.onBackPressed();
    }

    /**
     * Tagged with the simple class name so findInstance can find it. Pushed on the back stack so
     * back pops it.
     */
    public void showFragment(Fragment fragment) {
        // 4097: fragment open transition
        f().a()
                .b(R$id.ding_drugplan_activity_frame_container, fragment, fragment.getClass().getSimpleName())
                .a(4097)
                .a((String) null)
                .c();
    }
}
