/*
 * Hosts the family health list and decides, when its views are set up, which fragment fills the
 * shared container. It shows a mobile number entry screen when the cached personal info has no
 * mobile number, and the family record list otherwise. Both show methods swap the container's
 * fragment without a back-stack entry, while replaceFragment pushes onto the back stack so Back
 * returns to the previous fragment.
 */
package com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.fragment.FamilyRecordListFragment;
import com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.fragment.PersonInfoMobileFragment;

/**
 * 家人健康--家人列表
 */

public class FamilyRecordListActivity extends BaseActivity {

    /**
     * 启动到家人健康页面
     */
    public static void launch(Context c) {
        Intent intent = new Intent(c, FamilyRecordListActivity.class);
        c.startActivity(intent);
    }


    @Override
    public int getContentLayoutID() {
        return R.layout.ding_activity_family_record_list;
    }

    @Override
    public void initViews() {

        // TextUtils.isEmpty treats null and an empty string alike, so either one counts as a
        // missing number and the user must supply one before the list appears.
        if (TextUtils.isEmpty(PersonInfo.getCached().getMobileNum())) {
            showMobileFragment();
        } else {
            showNormalFragment();
        }
    }

    @Override
    public void initData() {

    }

    public void addFamily() {

    }

    public void replaceFragment(Fragment fragment) {
        // Each fragment is tagged and stacked under its simple class name, so two pushes of the
        // same class share one tag; commitAllowingStateLoss lets the swap go through even after
        // the activity state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.record_fragment_container, fragment,
                fragment.getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

    public void showMobileFragment() {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            PersonInfoMobileFragment fragment = new PersonInfoMobileFragment();
            // The flag is set before the commit, so the fragment already has it when it is first
            // created.
            fragment.setFromFamily(true);
            transaction.replace(R.id.record_fragment_container, fragment,
                    PersonInfoMobileFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    public void showNormalFragment() {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            FamilyRecordListFragment fragment = new FamilyRecordListFragment();
            transaction.replace(R.id.record_fragment_container, fragment,
                    FamilyRecordListFragment.class.getSimpleName());
            transaction.commit();
        }
    }
}
