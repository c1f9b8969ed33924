/*
 * Walks the user through a two-step guide before searching for a box, using mCurrentStep as the
 * state shared by every handler. In the notice step, the OK button moves to the scan step, which
 * swaps the tips and image and reveals the blue button. In the scan step, OK opens the barcode
 * scanner for a result, while the blue button starts a Bluetooth search with no MAC. The scanned
 * result is passed to the host's goScanBTDevice. Back, from the toolbar or onBackPressed, returns
 * from scan to notice, or leaves the page from notice. The host must be a SearchBindActivity,
 * since both search paths cast to it.
 */
package com.evrodor.dingbox.dingbox.box;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.barcode.DeviceCaptureActivity;
import com.evrodor.dingbox.util.dingbox.BoxInfoUtil;

public class HomeSearchBoxTipsFragment extends BaseFragment {

  private View mTopBar;
  private ImageView mBack;
  private TextView mTvTitle, mTvBlue, mTvTips1, mTvTips2;
  /**
   * Holds only STEP_NOTICE or STEP_SCAN; the view swaps and the step changes are always made
   * together.
   */
  private int mCurrentStep = 0;// 一共2步 显示提示和开始搜索
  private static final int STEP_NOTICE = 0, STEP_SCAN = 1;
  private ImageView mTipsImg;

  /** 扫码跳转码 */
  public static final int JUMP_BARCODE = 10;

  public static HomeSearchBoxTipsFragment newInstance() {
    return new HomeSearchBoxTipsFragment();
  }

  @Override public int getLayoutID() {
    return R.layout.ding_fragment_firstsearchtips_layout;
  }

  @Override public void initData() {
    showTips();
  }

  @Override public void initViews(View root) {
    mTopBar = root.findViewById(R.id.ding_topbar);
    mBack = (ImageView) root.findViewById(R.id.iv_back);
    mTvTitle = (TextView) root.findViewById(R.id.tv_title);
    mTvBlue = (TextView) root.findViewById(R.id.tv_next);
    mTvBlue.setText(R.string.ding_bind_bt_scan);
    mTvBlue.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
    // INVISIBLE keeps the button's space in the layout, so the page does not shift when the scan
    // step shows it.
    mTvBlue.setVisibility(View.INVISIBLE);
    mTvTips1 = (TextView) root.findViewById(R.id.ding_fragment_firstsearchtips_layout_tips1);
    mTvTips2 = (TextView) root.findViewById(R.id.ding_fragment_firstsearchtips_layout_tips2);

    mTopBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
    mBack.setImageResource(R.drawable.ding_back_selector);
    mTvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_textcolor_black_style2));
    mTvTitle.setText(getString(R.string.ding_box_add_btn));

    mTipsImg = (ImageView) root.findViewById(R.id.ding_fragment_firstsearchtips_layout_img);
    mTipsImg.setVisibility(View.VISIBLE);

    TextView btnOk =
        (TextView) root.findViewById(R.id.ding_fragment_firstsearchtips_layout_ok);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The same button advances the guide in the first step and starts the scanner in the
        // second.
        if (mCurrentStep == STEP_NOTICE) {
          // 显示扫描步骤
          showScanDevice();
          mCurrentStep = STEP_SCAN;
        } else if (mCurrentStep == STEP_SCAN) {
          // 二维码扫吗
          goBarcodeScan();
        }
      }
    });

    mBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (mCurrentStep == STEP_NOTICE) {
          // Only in the notice step does back leave; the scan step steps back inside the page.
          getActivity().onBackPressed();
        } else if (mCurrentStep == STEP_SCAN) {
          showTips();
          mCurrentStep = STEP_NOTICE;
        }
      }
    });

    mTvBlue.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Searches without a MAC, skipping the barcode.
        goAddDevice();
      }
    });
  }

/**---------------------------go operation-----------------------------------------------------**/

  /** 跳到扫吗页面 */
  private void goBarcodeScan() {
    Intent intent = new Intent(getActivity(), DeviceCaptureActivity.class);
    // The scanner's answer comes back in onActivityResult.
    startActivityForResult(intent, JUMP_BARCODE);
  }

  /** 跳到蓝牙搜索页面 */
  private void goAddDevice() {
    ((SearchBindActivity) getActivity()).goScanBTDevice("");
  }

  /** 扫码后return */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled scan or one without data is ignored, and the page stays in the scan step.
    if (resultCode == Activity.RESULT_OK && data != null) {
      Bundle bundle = data.getExtras();
      // The key comes from BoxInfoUtil, the same key SearchBindActivity uses for its MAC extra.
      String barcodeData = bundle.getString(BoxInfoUtil.getBundleBarcodeData());
      ((SearchBindActivity) getActivity()).goScanBTDevice(barcodeData);
    }
  }


  /** 拦截返回事件*/
  public void onBackPressed() {
    // Same logic as the toolbar back button; it runs only when some caller invokes it.
    if (mCurrentStep == STEP_NOTICE) {
      getActivity().onBackPressed();
    } else if (mCurrentStep == STEP_SCAN) {
      showTips();
      mCurrentStep = STEP_NOTICE;
    }
  }

  /** 显示蓝牙宝扫描 */
  private void showScanDevice() {
    mTvTips1.setText(R.string.ding_bind_step2_tip1);
    mTvTips2.setText(R.string.ding_bind_step2_tip2);

    // The blue button appears only in the scan step.
    mTvBlue.setVisibility(View.VISIBLE);

    mTipsImg.setImageResource(R.drawable.ding_firstsearchbind_tipsimage2);
  }

  /**
   * 显示提示页
   */
  private void showTips() {
    mTvTips1.setText(R.string.ding_bind_tip1);
    mTvTips2.setText(R.string.ding_bind_tip2);
    // Undoes the scan step's changes, so the notice step looks the same on its first showing and
    // after back.
    mTvTips2.setVisibility(View.VISIBLE);

    mTvBlue.setVisibility(View.INVISIBLE);

    mTipsImg.setVisibility(View.VISIBLE);
    mTipsImg.setImageResource(R.drawable.ding_firstsearchbind_tipsimage1);
  }

  @Override public void showBTOpen() {
  }

  @Override public void showBTNotOpen() {
  }

  @Override public void showNetNoConnect() {
  }

  @Override public void showNetConnected() {
  }

  @Override public void showDeviceNoConnect() {
  }
}
