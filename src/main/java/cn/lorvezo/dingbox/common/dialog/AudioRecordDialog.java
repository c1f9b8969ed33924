/*
 * A centered pop-up for recording feedback that shows one of three level icons and a seconds
 * label. The base constructor inflates the layout and calls initViews, and after that setIconLevel
 * and setSeconds update the views.
 */
package cn.lorvezo.dingbox.common.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;

public class AudioRecordDialog extends BasePopWindow {

    /**
     * setIconLevel indexes this array, so levels 0, 1 and 2 are valid and any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] audioIcons = new int[] {
        R.drawable.ding_audio_icon1,
        R.drawable.ding_audio_icon2,
        R.drawable.ding_audio_icon3
    };

    private Context context;
    private ImageView icon;
    private TextView secondsView;

    public AudioRecordDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override public int getLayoutId() {
        return R.layout.ding_audio_record_dialog;
    }

    public void setIconLevel(int level) {
        icon.setImageResource(audioIcons[level]);
    }

    /**
     * This runs inside the base constructor, before this class's constructor body, so the context
     * field is still null here.
     */
    @Override public void initViews(View contentView) {
        icon = (ImageView) contentView.findViewById(R.id.ding_audio_icon);
        secondsView = (TextView) contentView.findViewById(R.id.audio_seconds);
    }

    public void setSeconds(String seconds) {
        secondsView.setText(seconds);
    }

    @Override public void onLayoutReady() {

    }

    @Override public void setupPopup() {
        setTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows the pop-up centered, and unlike the base version it neither closes the soft keyboard
     * nor dims the activity window.
     */
    @Override public void showAtBottom(View view) {
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }

}
