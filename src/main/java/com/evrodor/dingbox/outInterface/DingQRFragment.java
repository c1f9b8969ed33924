/*
 * Scans QR codes with a ZXing camera view and accepts only text that starts with "MAC:" and
 * contains ";SN:". Accepted text goes to the hosting DingQRCodeActivity, which starts the
 * Bluetooth device search. initViews builds the scanner view with a square viewfinder that draws
 * two captions under the frame. onResume attaches this fragment as the result handler and starts
 * the camera, and onPause stops it. After each result, handleResult restarts delivery itself
 * through resumeCameraPreview, which also hands this fragment back as the handler.
 */
package com.evrodor.dingbox.outInterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.google.zxing.Result;

/**
 * @描述 二维码扫描Fragment
 */
public class DingQRFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

    private static final String TAG = DingQRFragment.class.getSimpleName();

    private ImageView back;

    private ZXingScannerView mScannerView;

    /**
     * A value passes only if it is non-empty, begins with "MAC:" and contains ";SN:". For example
     * "MAC:A;SN:B" passes, while "SN:B;MAC:A" and "MAC:A" fail. Nothing after either marker is
     * checked.
     */
    private boolean checkValue(String value) {

        if (TextUtils.isEmpty(value)) {
            return false;
        } else if (!value.startsWith("MAC:")) {
            return false;
        } else if (!value.contains(";SN:")) {
            return false;
        }

        return true;
    }

    /**
     * 跳转到蓝牙扫描页，扫描设备
     */
    private void jumpBox(String value){
        ((DingQRCodeActivity)getActivity()).goScanBTDevice(value);
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_qrcode;
    }

    /**
     * A valid code schedules resumeCameraPreview 2000 ms later, so scanning restarts even after
     * the jump to the Bluetooth page. An invalid code resumes scanning when the error dialog closes.
     */
    @Override
    public void handleResult(Result result) {
        boolean checkResult = false;
        checkResult = checkValue(result.getText());

        if (checkResult) {
            //扫描到正确的二维码，跳转到蓝牙扫描页
            jumpBox(result.getText());
        } else {
            // 使用AlertDialog常见自定义Dialog
            final Dialog dialog = new AlertDialog.Builder(getContext()).create();
            // Closing the dialog by any route, including the back key, resumes scanning. The null
            // check covers a dismiss that arrives when the scanner view was never created.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (mScannerView != null) {
                        mScannerView.resumeCameraPreview(DingQRFragment.this);
                    }
                }
            });
            // AlertDialog installs its own layout when first shown, so the custom view is set only
            // after show(); content set earlier would be replaced.
            dialog.show();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View qrView = inflater.inflate(R.layout.ding_device_barcode_dialog, null);
            dialog.setContentView(qrView);

            TextView desc = (TextView) qrView.findViewById(R.id.ding_dialog_barcode_desc);
            TextView ok = (TextView) qrView.findViewById(R.id.ding_dialog_barcode_btn_ok);
            TextView cancel = (TextView) qrView.findViewById(R.id.ding_dialog_barcode_btn_cancel);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Dismissing first fires the dismiss listener, which resumes the preview; the screen
            // is then left through the activity's back handling.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    getActivity().onBackPressed();
                }
            });
            // Returning here skips the delayed resume below, so after an invalid code scanning
            // restarts only through the dialog.
            return;
        }

        // 2s后继续扫码
        Handler handler = new Handler();
        // The Handler is bound to the looper of the thread that delivered the result. Nothing
        // cancels this post once it is queued.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mScannerView != null) {
                    mScannerView.resumeCameraPreview(DingQRFragment.this);
                }
            }
        }, 2000);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initViews(View view) {
        back = (ImageView) view.findViewById(R.id.back);

        ViewGroup contentView = (ViewGroup) view.findViewById(R.id.content);
        // An anonymous subclass swaps the library's default viewfinder for CustomViewFinderView,
        // which the library requests through this factory method.
        mScannerView = new ZXingScannerView(getContext()) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                CustomViewFinderView v = new CustomViewFinderView(context);
                v.setSquareViewFinder(true);
                return v;
            }
        };
        // The scanner view is added in code into the layout's content container. onResume and
        // onPause use mScannerView without null checks, so initViews must run before them.
        contentView.addView(mScannerView);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Keeps the library's viewfinder drawing and adds two centered captions under the framing
     * rectangle. The first is a white 18sp line from ding_scanner_add_box, the second a
     * half-transparent 14sp line from ding_scanner_barcode_tip.
     */
    private static class CustomViewFinderView extends ViewFinderView {
        private Paint mPaint1, mPaint2;
        private String  mStr1, mStr2;
        private int     mStr1Width, mStr2Width;

        public CustomViewFinderView(Context context) {
            this(context, null);
        }

        public CustomViewFinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        /**
         * The y values are baselines, since drawText places text on its baseline. Example: frame
         * bottom 900 px and an 18sp size of 54 px give a first baseline of 900 + 97.2 = 997.2. A
         * 42 px second size puts the next baseline at 1072.8. The left edge uses integer halves:
         * view width 1080 and text width 301 give 540 - 150 = 390.
         */
        private void drawTradeMark(Canvas canvas) {
            Rect framingRect = getFramingRect();
            float tradeMarkTop, tradeMarkLeft;

            tradeMarkTop = framingRect.bottom + mPaint1.getTextSize()*1.8f;
            tradeMarkLeft = getWidth()/2 - mStr1Width/2;
            canvas.drawText(mStr1, tradeMarkLeft, tradeMarkTop, mPaint1);

            tradeMarkLeft = getWidth()/2 - mStr2Width/2;
            tradeMarkTop += mPaint2.getTextSize()*1.8f;
            canvas.drawText(mStr2, tradeMarkLeft, tradeMarkTop, mPaint2);
        }

        /**
         * Widths are measured once here, so changing a string or text size later requires
         * measuring again for the centering to stay correct. applyDimension converts sp to pixels
         * with the display's scaled density. Alpha 0x7f is 127 of 255, about half opacity.
         */
        private void init() {
            mStr1 = getResources().getString(R.string.ding_scanner_add_box);
            mStr2 = getResources().getString(R.string.ding_scanner_barcode_tip);

            mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint1.setColor(Color.WHITE);
            float mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
            mPaint1.setTextSize(mTextSize);
            mStr1Width = (int) mPaint1.measureText(mStr1);

            mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint2.setColor(Color.WHITE);
            mPaint2.setAlpha(0x7f);
            mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
            mPaint2.setTextSize(mTextSize);
            mStr2Width = (int) mPaint2.measureText(mStr2);

            setSquareViewFinder(true);
        }

        /**
         * super draws the library's overlay first, so the captions are painted on top of it.
         */
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawTradeMark(canvas);
        }
    }

    /**
     * This and the other status callbacks are overridden as no-ops; this screen does not react to
     * Bluetooth or network state.
     */
    @Override
    public void showBTOpen() {

    }

    @Override
    public void showBTNotOpen() {

    }

    @Override
    public void showNetConnected() {

    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showDeviceNoConnect() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the fragment leaves the foreground and is restarted in
        // onResume.
        mScannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler is set before startCamera, so the first decoded frame already has a
        // receiver.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }
}
