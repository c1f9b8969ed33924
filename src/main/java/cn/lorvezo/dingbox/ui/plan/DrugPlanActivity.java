/*
 * Hosts the plan-editing screens. With viewOrEdit true it shows AddOrEditDrugListFragment; with
 * false it opens PlanDetailActivity and closes itself. Fragments swap in through showFragment,
 * which puts each on the back stack under its simple class name. A fragment may install a
 * BackListener that takes over the back key until it clears it.
 */
package cn.lorvezo.dingbox.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.base.BaseActivity;

public class DrugPlanActivity extends BaseActivity {

    private boolean viewOnly;
    BackListener backListener;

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
        return R.layout.ding_drugplan_activity;
    }

    @Override
    public void initContent() {
        // Must run first because it reads the extra that picks the branch; when the extra is
        // absent, the list is shown.
        createRootLayout();
        if (viewOnly) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.ding_drugplan_activity_frame_container, new AddOrEditDrugListFragment(), AddOrEditDrugListFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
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

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * A registered listener fully replaces default back handling, so it must call hasBackStack or
     * finish the activity itself to leave.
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
     * Reaches the default back handling even while a listener is set, so a listener can pop the
     * stack without being called again.
     */
    public void hasBackStack() {
        super.onBackPressed();
    }

    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ding_drugplan_activity_frame_container, fragment, fragment.getClass().getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public interface BackListener {
        void onBack();
    }
}
