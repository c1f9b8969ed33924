/*
 * Hosts the person-info screens in one container. initViews places the main fragment there without
 * a back-stack entry, and replaceFragment swaps in sub-screens that are added to the back stack.
 * While a BackListener is registered, back presses go to it, so a fragment can intercept them.
 * justBack skips the listener and runs the default back handling.
 */
package com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.fragment.PersonInfoFragment;

public class PersonInfoActivity extends BaseActivity
{
    /**
     * Set by the hosted fragment; while non-null it receives every back press instead of the
     * default handling.
     */
    BackListener listener;

    @Override
    public int getContentLayoutID()
    {
        return R.layout.ding_activity_persion_info;
    }

    public static void launch(Context context)
    {
        Intent intent = new Intent(context, PersonInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void initData()
    {

    }

    @Override
    public void initViews()
    {
        // Tagged with its simple class name so PersonInfoFragment.getCachedInstance can find this
        // instance later; with no back-stack entry, backing out of it finishes the activity.
        Fragment fragment = new PersonInfoFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.person_fragment_container, fragment,
                        PersonInfoFragment.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * Bypasses the listener, so a listener that decides to leave can call this without re-entering
     * itself.
     */
    public void justBack()
    {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        if (listener != null)
        {
            listener.onBackPressed();
        } else
        {
            super.onBackPressed();
        }
    }

    public void replaceFragment(Fragment fragment)
    {
        // The back-stack entry makes a back press return to the previous fragment in the
        // container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.person_fragment_container, fragment,
                        fragment.getClass().getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    public void setBackListener(BackListener listener)
    {
        this.listener = listener;
    }


    public interface BackListener
    {
        void onBackPressed();
    }

}
