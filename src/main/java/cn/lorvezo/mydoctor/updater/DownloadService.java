/*
 * Downloads an update package on a worker thread, checks it against an expected MD5 and hands it
 * to the system installer. It runs in one of two ways. When started (startDownload, then
 * onStartCommand), the download begins at once. When bound (bindDownload, then onBind), the client
 * uses ServiceHolder to set a listener and calls startDownloadTask itself. Both paths fill the
 * apkUrl and md5 fields that startDownloadTask reads. Progress and failure share one notification
 * with id 0, and taps on it arrive as broadcasts at the receiver registered in onCreate. The
 * cancelled flag is cleared on each start or bind and set on unbind or destroy; it ends a running
 * copy loop.
 */
package cn.lorvezo.mydoctor.updater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.lorvezo.mydoctor.base.Net.retrofit.LanHaiRetrofitFactory;
import cn.lorvezo.mydoctor.updater.code.SecurityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadService extends Service {

    /**
     * URL and expected checksum of the package, set from intent extras or startUpdate;
     * startDownloadTask does nothing while either is empty.
     */
    String apkUrl;
    String md5;
    private NotificationManager notificationManager;
    private RestartReceiver restartReceiver;
    /**
     * Checked once per buffer read on the download thread; true makes the loop return and drop the
     * notification.
     */
    private boolean cancelled = false;
    /**
     * Chosen anew by each downloadApk run; isDownloadValid and install work on the file the latest
     * run picked.
     */
    private File downloadFile;
    /**
     * Optional observer; when null, a finished download installs and then the service stops
     * itself.
     */
    DownLoadListener listener;

    @NonNull
    private File getTargetFile(String url) {
        File downloadDir = StorageUtils.getCacheDirectory(this);
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        return new File(downloadDir, fileName);
    }

    /**
     * Passes the file's path to SecurityUtil; callers compare the result case-insensitively with
     * the expected value.
     */
    public static String computeMd5(File targetFile) {
        return SecurityUtil.getFileMd5(targetFile.toString());
    }

    /**
     * Starting the service runs onStartCommand, which copies the extras into the fields and begins
     * the download right away.
     */
    public static void startDownload(Context context, UpdateResult.AppInfo appInfo) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("apkUrl", appInfo.apkUrl);
        intent.putExtra("md5", appInfo.pkgMd5);
        context.startService(intent);
    }

    /**
     * Binding only copies the extras in onBind, so the caller must call startDownloadTask on the
     * service; BIND_AUTO_CREATE creates the service if it isn't running.
     */
    public static void bindDownload(Context context, UpdateResult.AppInfo appInfo, ServiceConnection serviceConnection) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("apkUrl", appInfo.apkUrl);
        intent.putExtra("md5", appInfo.pkgMd5);
        context.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @NonNull
    private HttpURLConnection openConnection(URL downloadUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(10 * 1000);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.connect();
        return connection;
    }

    /**
     * Runs on the worker thread from startDownloadTask. Every exit passes through the finally
     * block, which closes the streams and installs only when the file matches the expected MD5. An
     * exception shows the failure notification and calls onError, yet the finally check still
     * runs.
     */
    private void downloadApk(String apkUrl, String md5) {
        // Fetched here because the notification helpers and install use this field; it stays null
        // until the first download, hence the null checks in onUnbind and onDestroy.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        InputStream is = null;
        FileOutputStream fos = null;
        // Set only when a cached file already matches, so the finally block installs without
        // computing the checksum again.
        boolean fileExists = false;
        try {
            if (listener != null) {
                listener.onStart();
            }
            downloadFile = getTargetFile(apkUrl);
            // A previously downloaded file with a matching checksum is reused
            if (downloadFile.exists()) {
                String fileMd5 = computeMd5(downloadFile);
                if (fileMd5.equalsIgnoreCase(md5)) {
                    fileExists = true;
                    // Returning still runs the finally block, which installs the cached file.
                    return;
                }
            }

            URL downloadUrl = new URL(apkUrl);
            HttpURLConnection connection = openConnection(downloadUrl);

            is = connection.getInputStream();
            // -1 when the server sends no length; progress then stays 0 throughout.
            long total = connection.getContentLength();

            // Overwrites any mismatching file of the same name.
            fos = new FileOutputStream(downloadFile);
            long count = 0;
            int len = 0;
            byte[] buffer = new byte[1024 * 10];
            int oldProgress = 0;
            while ((len = is.read(buffer)) != -1) {
                if (cancelled) {
                    notificationManager.cancel(0);
                    // The finally block still runs and installs only if the file on disk matches
                    // the expected MD5.
                    return;
                }

                count += len;
                fos.write(buffer, 0, len);
                // Integer percent; e.g. 5,242,880 of 10,485,760 bytes gives 50. Multiplying before
                // dividing keeps precision, and long arithmetic keeps count*100 from overflowing.
                final int progress = total > 0 ? (int) ((count * 100) / total) : 0;
                // Notifies only when the percent changes, so a 10 MB file read in 10 KB buffers
                // gives at most 100 updates instead of 1024.
                if (progress != oldProgress) {
                    showProgressNotification(progress);
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
                oldProgress = progress;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            showFailedNotification();
            if (listener != null) {
                listener.onError();
            }
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after success, failure and cancellation alike; only the cached-file shortcut
            // or a checksum match leads to install.
            if (fileExists || isDownloadValid()) {
                if (listener != null) {
                    listener.onComplete();
                    install();
                } else {
                    // With no bound listener nobody else will stop the service, so it stops after
                    // launching the installer.
                    install();
                    stopSelf();
                }
            }
        }
    }

    @NonNull
    private Intent createInstallIntent(File downloadFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * False before any download has run, because downloadFile is still null.
     */
    private boolean isDownloadValid() {
        return downloadFile != null && downloadFile.exists() && computeMd5(downloadFile).equalsIgnoreCase(md5);
    }

    private void install() {
        // Make the downloaded package readable by the system installer
        try {
            // The chmod process is started but not waited for before the installer activity
            // launches.
            String[] command = {"chmod", "644", downloadFile.toString()};
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        startActivity(createInstallIntent(downloadFile));
        // Removes the progress notification once the installer has been started.
        notificationManager.cancel(0);
    }

    private void showProgressNotification(int progress) {
        // A tap broadcasts BRING_TOFRONT; FLAG_UPDATE_CURRENT keeps reusing the PendingIntent for
        // request code 0 and this action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(RestartReceiver.BRING_TOFRONT), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(getApplicationInfo().labelRes))
                .setSmallIcon(getApplicationInfo().icon)
                .setContentText("正在下载:" + progress + "%")
                .setProgress(100, progress, false)
                .setContentIntent(pendingIntent)
                .build();
        // Replaces the builder's flags with auto-cancel alone, so a tap dismisses the
        // notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Id 0 is shared with the failure notification and every cancel(0), so each post replaces
        // the one before.
        notificationManager.notify(0, notification);
    }

    private void showFailedNotification() {
        // A tap broadcasts RE_DOWNLOAD, which the receiver turns into a retry.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(RestartReceiver.RE_DOWNLOAD), PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(getApplicationInfo().labelRes))
                .setSmallIcon(getApplicationInfo().icon)
                .setContentText(getString(R.string.downloadFailed))
                .setProgress(0, 0, false)
                .setContentIntent(pendingIntent)
                .build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(0, notification);
    }

    /**
     * Does nothing until the file on disk matches the expected MD5.
     */
    public void installIfReady() {
        if (isDownloadValid()) {
            install();
        }
    }

    /**
     * Handed to bound clients so they can call the service's methods directly.
     */
    public class ServiceHolder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding only records the target; the client starts the download through
        // startDownloadTask.
        apkUrl = intent.getStringExtra("apkUrl");
        md5 = intent.getStringExtra("md5");
        cancelled = false;
        return new ServiceHolder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called once all clients have unbound; it stops a running copy loop and removes the
        // notification.
        cancelled = true;
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerRestartReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker thread can outlive the service; this flag ends its loop at the next read.
        cancelled =true;
        unregisterRestartReceiver();
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart the service with a null intent; nothing is downloaded then.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        apkUrl = intent.getStringExtra("apkUrl");
        md5 = intent.getStringExtra("md5");
        cancelled = false;
        // Each start command launches a new worker thread.
        startDownloadTask();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Kept registered for the service's whole life so notification taps reach it; onDestroy
     * unregisters it.
     */
    private void registerRestartReceiver() {
        restartReceiver = new RestartReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(RestartReceiver.RE_DOWNLOAD);
        filter.addAction(RestartReceiver.BRING_TOFRONT);
        registerReceiver(restartReceiver, filter);
    }

    private void unregisterRestartReceiver() {
        if (restartReceiver != null) {
            unregisterReceiver(restartReceiver);
        }
    }

    /**
     * Used when no listener is attached. Asks the server again and downloads only for an optional
     * update whose postponement has lapsed; any other reply stops the service. A network failure
     * downloads with the current fields.
     */
    private void requestUpdateInfo() {
        Call<UpdateResult> update = new LanHaiRetrofitFactory().createRetrofit().create(NetAppInfoApi.class).checkAppVersion
                (UpdateResult.getVersionCode(getApplicationContext()));
        update.enqueue(new Callback<UpdateResult>() {
            @Override
            public void onResponse(Call<UpdateResult> call, Response<UpdateResult> response) {
                if (response == null || response.body() == null || !response.body().canPostpone()) {
                    stopSelf();
                    return;
                }
                startUpdate(response.body().getData());
            }

            @Override
            public void onFailure(Call<UpdateResult> call, Throwable t) {
                startDownloadTask();
            }
        });
    }

    /**
     * A missing URL or checksum leaves the fields and any download unchanged.
     */
    public void startUpdate(UpdateResult.AppInfo appInfo) {
        if (TextUtils.isEmpty(appInfo.apkUrl) || TextUtils.isEmpty(appInfo.pkgMd5)) {
            return;
        }
        apkUrl = appInfo.apkUrl;
        md5 = appInfo.pkgMd5;
        startDownloadTask();
    }

    public void startDownloadTask() {
        // Checked on the calling thread; the new thread reads the fields again when it runs.
        if (TextUtils.isEmpty(apkUrl) || TextUtils.isEmpty(md5))
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadApk(apkUrl, md5);
            }
        }).start();
    }

    /**
     * With a listener set, completion and retry are left to it instead of the service.
     */
    public void setListener(DownLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
     */
    private void bringToFront() {
        Intent backToFrontIntent = new Intent(getApplicationContext(), BackToFrontActivity.class);
        backToFrontIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(backToFrontIntent);
    }

    /**
     * onStart, onProgress, onComplete and onError come from the download thread; onRedownload
     * comes from the receiver on the main thread.
     */
    public interface DownLoadListener {
        void onStart();

        void onProgress(int progress);

        void onComplete();

        void onError();

        void onRedownload();
    }

    /**
     * Inner, not static, so it can reach the listener and the service's methods.
     */
    private class RestartReceiver extends BroadcastReceiver {

        public static final String RE_DOWNLOAD = "cn.lorvezo.mydoctor.updater.reDownload";
        public static final String BRING_TOFRONT = "cn.lorvezo.mydoctor.updater.bringTofront";

        @Override
        public void onReceive(Context context, Intent intent) {
            // A retry goes to the listener when one is bound, otherwise to a fresh server request;
            // either way the app is brought to front.
            if (intent != null && RE_DOWNLOAD.equals(intent.getAction())) {
                if (listener != null) {
                    listener.onRedownload();
                } else {
                    requestUpdateInfo();
                }
                bringToFront();
            } else if (intent != null && BRING_TOFRONT.equals(intent.getAction())) {
                bringToFront();
            }
        }
    }
}
