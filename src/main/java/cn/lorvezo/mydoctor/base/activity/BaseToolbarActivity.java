package cn.lorvezo.mydoctor.base.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Activity with a toolbar above the layout from setContentViewId. onCreate runs initWindows, sets
 * the content, hands the toolbar to onCreateCustomToolBar, then initViews, initData and
 * initListeners; onResume runs initPageTurnListeners.
 */
public abstract class BaseToolbarActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindows();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(this);
        root.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getLayoutInflater().inflate(setContentViewId(), root);
        setContentView(root);
        onCreateCustomToolBar(toolbar);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initPageTurnListeners();
    }

    public abstract int setContentViewId();

    public void initWindows() {
    }

    public void onCreateCustomToolBar(Toolbar toolbar) {
        toolbar.setTitle("");
    }

    public Toolbar getToolBar() {
        return toolbar;
    }

    public abstract void initViews();

    public abstract void initData();

    public abstract void initListeners();

    /**
     * Listeners that open other pages; set again on every resume.
     */
    public abstract void initPageTurnListeners();
}
