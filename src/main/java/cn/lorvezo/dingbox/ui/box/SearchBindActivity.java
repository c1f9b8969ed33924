/*
 * Hosts the box search and bind screens in a single frame, always starting with a
 * SearchBoxFragment built from the optional MAC extra. start opens the screen without a MAC, and
 * startWithMac opens it with one. The search fragment is placed from initContent when BLE is
 * already enabled, from initData, and again when the BLE request is granted. The status bar is
 * blue while the screen runs and is set back to grey in onDestroy.
 */
package cn.lorvezo.dingbox.ui.box;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.StatusBarUtil;
import cn.lorvezo.dingbox.ui.base.BaseBLEActivity;

/**
 * 搜索并绑定小盒子
 */
public class SearchBindActivity extends BaseBLEActivity {

    //绑定最新一个盒子传mac，搜索列表传空
    private String macAddress = "";

    /**
     * 搜索列表
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SearchBindActivity.class);
        context.startActivity(intent);
    }

    /**
     * 绑定最新一个盒子
     */
    public static void startWithMac(Context context, String mac) {
        Intent intent = new Intent(context, SearchBindActivity.class);
        // Only this entry point sets the "mac" extra, which initData reads back under the same
        // key.
        intent.putExtra("mac", mac);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_activity_searchbind;
    }

    @Override
    public void initContent() {
        // The fragment is placed here only if BLE is already on; otherwise onBleRequestGranted
        // places it later.
        if (bleEnabled)
            showSearchBoxFragment();
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.ding_blue));
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // When the extra is missing, as after start(), getStringExtra returns null, so
            // macAddress becomes null rather than the empty default.
            macAddress = intent.getStringExtra("mac");
        }

        showSearchBoxFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.ding_grey));
    }

    private void showSearchBoxFragment() {
        // Each call builds a new fragment from whatever macAddress holds at that moment and puts
        // it into the frame that BoxListFragment also uses.
        replaceFragment(R.id.ding_searchbindactivity_framelayout, SearchBoxFragment.newInstance(macAddress));
    }

    @Override
    public void onBleRequestGranted() {
        super.onBleRequestGranted();
        // Shows the search fragment once the BLE request is granted, after the base class has
        // handled the grant.
        showSearchBoxFragment();
    }
}
