/*
 * Fragment base that inflates the layout id a subclass gives and sets its page-turn listeners
 * again each time the fragment resumes.
 */
package cn.lorvezo.mydoctor.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that inflates the layout from setInflaterId and runs initPageTurnListeners on every
 * resume.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(setInflaterId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        initPageTurnListeners();
    }

    public abstract int setInflaterId();

    public abstract void initPageTurnListeners();
}
