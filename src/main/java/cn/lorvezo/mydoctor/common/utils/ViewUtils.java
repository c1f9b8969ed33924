/*
 * Screen width and dp-to-pixel helpers based on display metrics.
 */
package cn.lorvezo.mydoctor.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ViewUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayWidth(Context context) {
        // Reads the metrics of the window manager's default display, not the resources that
        // getScreenWidth uses.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds positive values: 10 dp at density 1.5 gives 15.5, cast
        // to 15.
        return (int) (dpToPx(context, dp) + 0.5f);
    }
}
