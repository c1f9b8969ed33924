package cn.lorvezo.mydoctor.base.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity without toolbar. onCreate runs setContentView(), initViews, initData and
 * initListeners; onResume runs initPageTurnListeners.
 */
public abstract class BaseSimpleUIActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initPageTurnListeners();
    }

    public abstract void setContentView();

    public abstract void initViews();

    public abstract void initData();

    public abstract void initListeners();

    /**
     * Listeners that open other pages; set again on every resume.
     */
    public abstract void initPageTurnListeners();
}
