/*
 * Shared custom toast built from a layout that holds an icon and a text view. getInstance creates
 * it once with the application context. Every show method leads into showToast, which sets the
 * icon and text, fixes the duration to short and shows the same Toast object again.
 */
package cn.lorvezo.mydoctor.common.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lorvezo.mydoctor.common.R;

public class LorvezoToast extends Toast {

    private Context context;
    /**
     * The one toast returned by every getInstance call.
     */
    private static LorvezoToast sharedInstance = null;
    private View view;
    private ImageView iconView;
    private DoctorTextView messageView;

    private LorvezoToast(Context context) {
        super(context);
        this.context = context;
        initViews(context);
    }

    /**
     * Keeps the application Context from the first call. Later calls reuse the same toast and ignore their
     * argument.
     */
    public static LorvezoToast getInstance(Context context) {

        if (sharedInstance == null) {
            sharedInstance = new LorvezoToast(context.getApplicationContext());

        }
        return sharedInstance;
    }

    private void initViews(Context context) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.common_toast_default, null);
        iconView = (ImageView) view.findViewById(R.id.toast_img);
        messageView = (DoctorTextView) view.findViewById(R.id.toast_text);
        setView(view);
    }

    /**
     * show method to configure our Toast
     */
    private void showToast(CharSequence message, int resId) {
        // A resource id of 0 or below hides the icon, so a plain message leaves no empty space for
        // it.
        if(resId > 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(resId);
        } else {
            iconView.setVisibility(View.GONE);
        }


        // A null or empty message keeps the previous text, so showMessage("") shows the last
        // message again.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        setDuration(Toast.LENGTH_SHORT);
        show();
    }

    public void showText(int resId) {
            // The string is resolved with the stored application context.
            showMessage(context.getString(resId));
    }

    public void showMessage(CharSequence message) {
        showMessageWithIcon(message, 0);
    }

    public void showMessageWithIcon(CharSequence message, int resId) {
        showToast(message, resId);
    }
}
