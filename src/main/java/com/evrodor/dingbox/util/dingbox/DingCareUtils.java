/*
 * Common app helpers. They check whether the box service is connected, post the single reminder
 * notification that opens BoxRemindJumpActivity, convert times to and from the "yyyy-MM-dd HH:mm"
 * pattern, check silent ringer mode, and cache in SharedPref whether the app is in the foreground.
 * The notification builder is chosen by API level, and the large icon comes from the app's own
 * icon through drawable2Bitmap when the package info can be read.
 */
package com.evrodor.dingbox.util.dingbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.dingbox.home.ui.BoxRemindJumpActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 工具类
 */
public class DingCareUtils {

    private static final String TAG = "DingCareUtils";
    /**
     * SharedPref key written by cacheForeground and read by isForeground.
     */
    public static final String BOX_IS_RUN = "box_is_run";

    /**
     * Connected only when the service exists and reports a connection; a missing service counts as
     * not connected.
     */
    public static boolean isConnectBox(Context context) {
        BoxManager boxManager = BoxManager.getInstance(context);

        return null != boxManager.getBoxService()
                && boxManager.getBoxService().isConnectted();
    }

    /**
     * 通知栏提示
     *
     * @param context
     * @param text1
     * @param text2
     */
    public static void notify(Context context, String text1, String text2) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, BoxRemindJumpActivity.class);

        // An empty bundle, so the opened activity receives no extras from here.
        Bundle bundle = new Bundle();

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and
        // updates its extras, instead of creating new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The ticker resource is only a fallback; it is replaced by the app label whenever the
        // package info is available.
        String detail = context.getString(R.string.ding_notification_ticker);

        Bitmap defBitmap = null;
        if (packageInfo != null){
            detail = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();

            // drawable2Bitmap returns null for drawable types other than bitmap and nine-patch,
            // and the notification then has no large icon.
            defBitmap = drawable2Bitmap(packageInfo.applicationInfo.loadIcon(context.getPackageManager()));
        }else {
            defBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ding_notification_icon_large);
        }

        Notification n;
        // API 21 and up also sets the accent colour. API 16 to 20 uses the same builder without
        // it. Older versions use the framework builder's getNotification.
        if (Build.VERSION.SDK_INT >= 21) {
            n = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ding_notification_icon)
                    .setTicker(detail)
                    .setColor(context.getResources().getColor(R.color.ding_notification_small_bj))
                    .setLargeIcon(defBitmap)
                    .setContentTitle(detail)//标题
                    .setContentText(context.getString(R.string.ding_notification_content_text, text1, text2))//内容
                    .setContentIntent(pendingIntent)
                    .build();
        } else if (Build.VERSION.SDK_INT >= 16) {
            n = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ding_notification_icon)
                    .setLargeIcon(defBitmap)
                    .setTicker(detail)
                    .setContentTitle(detail)
                    .setContentText(context.getString(R.string.ding_notification_content_text, text1, text2))
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            n = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ding_notification_icon)
                    .setLargeIcon(defBitmap)
                    .setTicker(detail)
                    .setContentTitle(detail)
                    .setContentText(context.getString(R.string.ding_notification_content_text, text1, text2))
                    .setContentIntent(pendingIntent)
                    .getNotification();
        }

        // The notification is removed when the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id means each call replaces the previous reminder instead of adding another
        // one.
        mNotificationManager.notify(257, n);
    }

    /**
     * Returns the drawable's own bitmap when it has one. Nine-patches are drawn into a new bitmap
     * at their intrinsic size. Every other drawable type gives null.
     */
    private static Bitmap drawable2Bitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        if (drawable instanceof NinePatchDrawable) {
            // Uses ARGB_8888 when the drawable has any transparency and RGB_565 only when it is
            // fully opaque, so no alpha is lost.
            bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * long转string
     *
     * @param time
     * @return
     */
    public static String timeLongToString(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Uses the default time zone; DeviceUtil.getFormateDateTimeString produces the same
        // pattern.
        return dateFormat.format(time);
    }

    /**
     * string转long
     *
     * @param time
     * @return
     */
    public static long timeStringToLong(String time) {
        // -1 is returned for empty or unparseable input. This differs from
        // DeviceUtil.getFormateDateTimeLong, which returns 0.
        long millSec = -1;

        if (!TextUtils.isEmpty(time)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            try {
                Date mDate = dateFormat.parse(time);
                millSec = mDate.getTime();
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }

        return millSec;
    }

    /**
     * 小喇叭静音状态
     *
     * @param context
     * @return
     */
    public static boolean isRingSilent(Context context) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();//获取系统的铃声模式

        // Only RINGER_MODE_SILENT counts; vibrate mode returns false.
        return ringerMode == AudioManager.RINGER_MODE_SILENT;//是否为静音的状态
    }

    /** 存储程序是否在前台运行, 读取时默认true*/
    public static void cacheForeground(boolean isRun) {
        SharedPref.setBoolean(DingCareUtils.BOX_IS_RUN, isRun);
    }

    public static boolean isForeground() {
        // Defaults to true, so the app counts as in the foreground until cacheForeground(false)
        // has been called.
        return SharedPref.getBoolean(DingCareUtils.BOX_IS_RUN, true);
    }
}
