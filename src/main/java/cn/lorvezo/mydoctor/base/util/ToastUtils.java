/*
 * Lazily created singleton Toast with a custom layout that holds an optional icon and a text view,
 * built on the application context. Every public show method ends in displayToast, which shows or
 * hides the icon, sets the text and the short duration, and calls show. Because one Toast is
 * reused, each new message changes the views of the same toast.
 */
package cn.lorvezo.mydoctor.base.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lorvezo.mydoctor.base.R;
import cn.lorvezo.mydoctor.base.activity.BaseApplication;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;

public class ToastUtils extends Toast{

    private static ToastUtils instance;

    private Context context;
    private View toastView;
    private ImageView iconView;
    private DoctorTextView textView;

    private ToastUtils(Context context){
        super(context);
        this.context = context;
        initViews(context);
    }

    public static ToastUtils getInstance(){
        // Not synchronized; the first call creates the instance, which the static field keeps for
        // the life of the process.
        if(instance == null){
            instance = new ToastUtils(BaseApplication.getAppContext());
        }
        return instance;
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        toastView = inflater.inflate(R.layout.common_toast_default, null);
        iconView = (ImageView) toastView.findViewById(R.id.toast_img);
        textView = (DoctorTextView) toastView.findViewById(R.id.toast_text);
        setView(toastView);
    }

    private void displayToast(CharSequence text, int iconId, boolean isLong) {
        // Resource ids are positive, so 0 means no icon.
        if (iconId > 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconId);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Empty or null text shows nothing, though the icon change still applies to the next
        // toast.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            if (isLong) {
                setDuration(Toast.LENGTH_LONG);
            } else {
                setDuration(Toast.LENGTH_SHORT);
            }
            show();
        }
    }

    public void showResource(int message){
        showMessage(context.getString(message));
    }

    public void showMessage(CharSequence message){
        showMessageWithIcon(message, 0);
    }

    public void showMessageWithIcon(CharSequence message, int iconResId){
        displayToast(message,iconResId,false);
    }
}
