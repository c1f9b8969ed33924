/*
 * Camera scanner that reads a barcode and hands it back to the calling screen. initViews builds
 * the ZXing scanner view with a custom square view finder that draws two centered captions under
 * the frame; onResume attaches this activity as result handler and starts the camera, and onPause
 * stops it. Each scanned text goes through checkValue: an accepted code is returned through
 * setResult and the activity finishes, while a rejected one opens a dialog whose dismissal resumes
 * scanning. The toolbar's right button returns an empty result without scanning.
 */
package com.evrodor.dingbox.dingbox.barcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.util.dingbox.BoxInfoUtil;
import com.evrodor.dingbox.util.dingbox.StatusBarUtil;
import com.google.zxing.Result;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class DeviceCaptureActivity extends BaseActivity implements
    ZXingScannerView.ResultHandler {
  private static final String TAG = DeviceCaptureActivity.class.getSimpleName();
  private ZXingScannerView mScannerView;

  /**
   * Both caption strings and their pixel widths are measured once in init, so the captions stay
   * centered only while the text and sizes are unchanged.
   */
  private static class CustomViewFinderView extends ViewFinderView {
    private Paint mPaint1;
    private Paint mPaint2;
    private String mStr1;
    private String mStr2;
    private int mStr1Width;
    private int mStr2Width;

    public CustomViewFinderView(Context context) {
      this(context, null);
    }

    public CustomViewFinderView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
    }

    /**
     * textY is the first baseline, 1.8 text heights below the frame's bottom; for example 18sp at
     * a scale of 2 is 36px, so it sits 64.8px below, and the 14sp line (28px) lands another 50.4px
     * lower. Each line starts half its measured width left of the view's center.
     */
    private void drawTradeMark(Canvas canvas) {
      float gap = 1.8f;
      float letterHeight = mPaint1.getTextSize();
      float textY = getFramingRect().bottom + letterHeight * gap;
      float rectCenterX = getWidth() / 2;
      canvas.drawText(mStr1, (rectCenterX - mStr1Width / 2),
          textY, mPaint1);
      canvas.drawText(mStr2, (rectCenterX - mStr2Width / 2),
          textY + mPaint2.getTextSize() * gap, mPaint2);
    }

    private void init() {
      mStr1 = getResources().getString(R.string.ding_scanner_add_box);
      mStr2 = getResources().getString(R.string.ding_scanner_barcode_tip);

      mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
      mPaint1.setColor(Color.WHITE);
      float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
          getResources().getDisplayMetrics());
      mPaint1.setTextSize(textSize);

      mStr1Width = (int) mPaint1.measureText(mStr1);

      mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
      mPaint2.setColor(Color.WHITE);
      // Alpha 127 of 255 draws the second line about half transparent.
      mPaint2.setAlpha(127);

      float subtextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
          getResources().getDisplayMetrics());
      mPaint2.setTextSize(subtextSize);

      mStr2Width = (int) mPaint2.measureText(mStr2);

      setSquareViewFinder(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      drawTradeMark(canvas);
    }
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Accepts text that begins with MAC: and contains ;SN:, or text that begins with the fixed web
   * address prefix and contains &h=DB. For example MAC:01;SN:7 passes, SN:7;MAC:01 fails because
   * the prefix must come first, and empty or null text fails.
   */
  private boolean checkValue(String info) {
    boolean isLegal=false;
    if (TextUtils.isEmpty(info)){
      return false;
    }
    if ((info.startsWith("MAC:") && (info.contains(";SN:"))) || (info.startsWith("https://m.example") && info.contains("&h=DB"))){
      isLegal = true;
    }
    return isLegal;
  }

  /**
   * Puts the text in the result bundle under the key from BoxInfoUtil, reports RESULT_OK and
   * closes the scanner; the empty-string path from the toolbar also reports RESULT_OK.
   */
  private void jumpBox(String data) {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString(BoxInfoUtil.getBundleBarcodeData(), data);
    intent.putExtras(bundle);
    DeviceCaptureActivity.this.setResult(RESULT_OK, intent);
    DeviceCaptureActivity.this.finish();
  }

  @Override public int getContentLayoutID() {
    return R.layout.ding_activity_capture;
  }

  @Override public void handleResult(Result result) {
    boolean checkResult = checkValue(result.getText());
    if (checkResult) {
      jumpBox(result.getText());
    } else {
      // show() runs before setContentView because AlertDialog installs its own layout when first
      // shown, which would replace a view set earlier.
      Dialog dialog = new AlertDialog.Builder(DeviceCaptureActivity.this).create();
      dialog.show();
      View dialogView =
          LayoutInflater.from(DeviceCaptureActivity.this).inflate(R.layout.ding_device_barcode_dialog,
              null);
      dialog.setContentView(dialogView);
      TextView textView = (TextView) dialogView.findViewById(R.id.ding_dialog_barcode_desc);
      TextView buttonOk = (TextView) dialogView.findViewById(R.id.ding_dialog_barcode_btn_ok);
      TextView buttonCancel = (TextView) dialogView.findViewById(R.id.ding_dialog_barcode_btn_cancel);
      // OK only dismisses, and the dismiss listener then resumes the preview for another try;
      // Cancel also finishes the activity without calling setResult.
      buttonOk.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          dialog.dismiss();
        }
      });
      buttonCancel.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          dialog.dismiss();
          finish();
        }
      });
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override public void onDismiss(DialogInterface d) {
          if (mScannerView != null) {
            mScannerView.resumeCameraPreview(DeviceCaptureActivity.this);
          }
        }
      });
      // Returning here skips the timed resume below, so dismissing the dialog is the only way
      // scanning restarts.
      return;
    }
    // The scanner stops delivering results after each one. After an invalid code, preview resumes
    // when the dialog is dismissed; after a valid one it resumes after 2 seconds, after finish.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        if (DeviceCaptureActivity.this != null) {
          if (mScannerView != null) {
            mScannerView.resumeCameraPreview(DeviceCaptureActivity.this);
          }
        }
      }
    }, 2000);
  }

  @Override public void initData() {

  }

  @Override public void initViews() {
    // FLAG_TRANSLUCENT_STATUS exists from API 19; it lets the camera preview draw under the status
    // bar.
    if (Build.VERSION.SDK_INT >= 19) {
      WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
      localLayoutParams.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    }
    setupToolbar();
    ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content);
    mScannerView = new ZXingScannerView(DeviceCaptureActivity.this) {
      @Override protected IViewFinder createViewFinderView(Context context) {
        CustomViewFinderView viewFinderView = new CustomViewFinderView(context);
        viewFinderView.setSquareViewFinder(true);
        return viewFinderView;
      }
    };
    contentFrame.addView(mScannerView);
  }

  public void onBack(View view) {
    finish();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    StatusBarUtil.setColorNoTranslucent(DeviceCaptureActivity.this, ContextCompat.getColor(this, R.color.ding_grey));
  }

  /**
   * mScannerView is only assigned in initViews, so this and onResume need initViews to have run
   * first.
   */
  @Override protected void onPause() {
    super.onPause();
    mScannerView.stopCamera();
  }

  @Override protected void onResume() {
    super.onResume();
    // The handler is set again on every resume before the camera starts, so results reach this
    // activity.
    mScannerView.setResultHandler(this);
    mScannerView.startCamera();
  }

  // ---utils---

  public void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Skips scanning and returns an empty string, which checkValue would reject but this path
        // never checks.
        jumpBox("");
      }
    });
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setTitle("");
    }
  }
}
