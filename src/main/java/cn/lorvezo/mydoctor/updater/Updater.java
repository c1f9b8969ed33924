/*
 * Drives the update flow for one FragmentActivity. A loader fetches the version check, and the
 * first answer needing an update shows a choose dialog. Its "update now" button restarts the
 * loader, so the next answer goes to handleUpdate. Forced updates bind DownloadService, receive
 * its callbacks as its listener and show progress in a dialog; optional ones start the service
 * unbound and end the flow. lastResult tells first and repeat answers apart and is the fallback
 * when a later request fails. The caller hears the outcome through UpdaterCallback.
 */
package cn.lorvezo.mydoctor.updater;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.retrofit.LanHaiRetrofitFactory;
import cn.lorvezo.mydoctor.base.activity.BaseApplication;
import cn.lorvezo.mydoctor.base.task.BaseLoaderCallBack;

import java.text.DecimalFormat;

import retrofit2.Response;

public class Updater implements DownloadService.DownLoadListener {

    private FragmentActivity activity;
    /**
     * Only assigned here; isSettingsUpdate looks for "setting" in it and showChooseDialog branches
     * on the default value.
     */
    private String tag = "default_name";
    /**
     * Null until the first answer that calls for an update; later answers are then treated as the
     * user's confirmation.
     */
    private UpdateResult lastResult;
    private UpdaterCallback callback;
    private ChooseDialog chooseDialog;
    private DownLoadDialog downloadDialog;
    /**
     * Set together with serviceConnection in onServiceConnected; a non-null serviceConnection
     * means the service is bound and ready for startUpdate.
     */
    private DownloadService downloadService;
    private ServiceConnection serviceConnection;
    BaseLoaderCallBack<UpdateResult> loaderCallback;

    public Updater(FragmentActivity act) {
        activity = act;
        chooseDialog = new ChooseDialog(activity);
        downloadDialog = new DownLoadDialog(activity);
        chooseDialog.setMessageGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /**
     * Builds the loader callback that startUpdateCheck needs, starts the first check and makes the
     * download service stop when the application finishes.
     */
    public void checkUpdate(@NonNull final UpdaterCallback callback) {
        this.callback = callback;
        loaderCallback = new BaseLoaderCallBack(activity) {
            @Override
            public Loader<Response<UpdateResult>> onCreateLoader(int id, Bundle args) {
                // A new loader is created on each restartLoader, reading the version code each
                // time.
                return new AppInfoLoader(activity, new LanHaiRetrofitFactory().createRetrofit(), UpdateResult.getVersionCode(activity));
            }

            @Override
            public void onLoadData(BaseResponse response) {
                handleResult((UpdateResult) response);
            }

            @Override
            public void onFinally() {
                callback.requestUpdateComplete();
            }

            @Override
            public void onException(Exception e) {
                // A remembered result lets the flow go on without the network: current closes it,
                // otherwise the cached answer is applied.
                super.onException(e);
                callback.networkError();
                if (lastResult != null) {
                    if (isUpToDate(lastResult)) {
                        callback.cancelUpdate();
                    } else {
                        handleUpdate(lastResult);
                    }
                }
            }

            @Override
            public void onLoadFailed(int code) {
                super.onLoadFailed(code);
                if (lastResult != null) {
                    if (isUpToDate(lastResult)) {
                        callback.cancelUpdate();
                    } else {
                        handleUpdate(lastResult);
                    }
                }
            }

            // The first result shows the dialog; a later one (after "update now") starts the update
            public void handleResult(UpdateResult result) {
                // E.g. a first reply with code 1 is not current and lastResult is null, so the
                // dialog shows and the result is stored; "update now" brings a second reply that
                // goes to handleUpdate.
                if (isSettingsUpdate(result) || !isUpToDate(result)) {
                    if (lastResult == null) {
                        if (result.needsUpdate() || isSettingsUpdate(result)) {
                            callback.showUpdateDialog();
                            showChooseDialog(result);
                        }
                    } else {
                        handleUpdate(result);
                    }
                    // A settings-screen optional update is stored even when recently postponed, so
                    // its next answer also reaches handleUpdate.
                    if (result.needsUpdate() || isSettingsUpdate(result)) {
                        lastResult = result;
                    }
                } else {
                    callback.newestVersion();
                    // An update was pending but the server now reports current, so the flow is
                    // closed.
                    if(lastResult != null){
                        callback.cancelUpdate();
                    }
                }
            }

        };
        // Needs loaderCallback, which was assigned just above.
        startUpdateCheck();
        ((BaseApplication) activity.getApplication()).setApplicationListener(new FinishListener());
    }

    /**
     * Static, so it holds no reference to the activity.
     */
    public static class FinishListener implements BaseApplication.ApplicationFinishListener {

        @Override
        public void onApplicationFinish() {
            Intent intent = new Intent(BaseApplication.getAppContext(), DownloadService.class);
            BaseApplication.getAppContext().stopService(intent);
        }
    }

    public boolean isUpToDate(UpdateResult result) {
        // A null result or missing data counts as current.
        return result == null || result.getData() == null || !result.needsUpdate();
    }

    public void handleUpdate(final UpdateResult result) {
        // An optional update still inside its 48-hour postponement and outside settings matches
        // neither branch and does nothing.
        if (!result.canPostpone() && !isSettingsUpdate(result)) {
            // Forced updates download in the foreground with a progress dialog
            if (result.isForceUpdate()) {
                if (serviceConnection != null) {
                    // Already bound, so the running service just receives the new target.
                    downloadService.startUpdate(result.getData());
                } else {
                    final ServiceConnection connection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            // Stored only once connected; until then serviceConnection stays null.
                            serviceConnection = this;
                            DownloadService.ServiceHolder serviceHolder = (DownloadService.ServiceHolder) service;
                            downloadService = serviceHolder.getService();
                            // The listener is set before starting, so onStart and progress reach
                            // this Updater.
                            downloadService.setListener(Updater.this);
                            showDownloadDialog();
                            downloadService.startDownloadTask();
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                        }
                    };
                    DownloadService.bindDownload(activity, result.getData(), connection);
                    // Releases the binding when the activity is destroyed.
                    unbindOnDestroy(connection);

                }
            }
        } else {
            // Optional updates download in the background
            callback.cancelUpdate();
            DownloadService.startDownload(activity, result.getData());
        }
    }

    private void unbindOnDestroy(final ServiceConnection connection) {
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity a) {
                // These callbacks are application-wide, so events from other activities are
                // ignored.
                if (a != activity) {
                    return;
                }
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                // Unbinds if still connected, or if the connection never completed; a binding
                // already released by the dialog's quit button is skipped.
                if (serviceConnection != null || downloadService == null) {
                    a.unbindService(connection);
                    serviceConnection = null;
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }

    private boolean isSettingsUpdate(UpdateResult result) {
        // True only when the tag contains "setting" and the server reports code 2.
        return tag.contains("setting") && result.isOptionalUpdate();
    }

    private void showChooseDialog(final UpdateResult result) {
        UpdateResult.AppInfo appInfo = result.getData();
        chooseDialog.setTitle(activity.getString(R.string.findNewVersion) + appInfo.version);
        // pkgSize is divided by 1024 and shown with two decimals, e.g. "5120" gives 5.00M; a
        // non-numeric size throws NumberFormatException.
        chooseDialog.setMessage(appInfo.description + "\n安装包大小:" + new DecimalFormat("#.00").format(Double.valueOf(appInfo.size) / 1024) + "M");
        chooseDialog.setCancelable(false);

        // The default tag gives labelled buttons, quit for forced and "not now" for a lapsed
        // postponement; other tags use an empty label.
        if (tag.equals("default_name")) {
            if (result.isForceUpdate()) {
                chooseDialog.setPositiveButton(activity.getString(R.string.quit), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
            } else if (result.canPostpone()) {
                chooseDialog.setPositiveButton(activity.getString(R.string.notNow), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.cancelUpdate();
                        // Starts a new 48-hour window during which canPostpone is false.
                        result.recordLaterUpdate();
                    }
                });
            }
            chooseDialog.setNegativeButton(activity.getString(R.string.updateImmediately), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restarts the loader; with lastResult now set, the fresh answer goes to
                    // handleUpdate.
                    startUpdateCheck();
                }
            }).show();
        } else {
            if (result.isForceUpdate()) {
                chooseDialog.setPositiveButton("", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
            } else if (result.canPostpone() || isSettingsUpdate(result)) {
                chooseDialog.setPositiveButton("", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.cancelUpdate();
                        result.recordLaterUpdate();
                    }
                });
            }
            chooseDialog.setNegativeButton(activity.getString(R.string.updateImmediately), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUpdateCheck();
                }
            }).show();
        }
    }

    private void startUpdateCheck() {
        // Fixed loader id 110; restartLoader drops any earlier result, so each call makes a new
        // request.
        activity.getSupportLoaderManager().restartLoader(110, null, loaderCallback);
    }

    private void showDownloadDialog() {
        // Quit unbinds and closes the activity, retry runs the check again, and install asks the
        // service to install a verified file.
        downloadDialog.setListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
                // Clearing this makes the destroy hook skip its own unbind.
                activity.unbindService(serviceConnection);
                serviceConnection = null;
                activity.finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdateCheck();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadService.installIfReady();
            }
        });
        downloadDialog.show();
    }

    @Override
    public void onStart() {
        // DownloadService calls this from its worker thread, so the UI change is posted to the
        // main looper.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                downloadDialog.setDownloadingState();
            }
        });
    }

    @Override
    public void onProgress(final int progress) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                downloadDialog.setProgress(progress);
            }
        });
    }

    @Override
    public void onComplete() {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                downloadDialog.setSuccessState();
            }
        });
    }

    @Override
    public void onError() {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                downloadDialog.setFailedState();
            }
        });
    }

    @Override
    public void onRedownload() {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Restarting the check leads back to handleUpdate and a new download.
                startUpdateCheck();
            }
        });
    }

    /**
     * Only cancelUpdate and showUpdateDialog must be implemented; the other hooks default to doing
     * nothing.
     */
    public static abstract class UpdaterCallback {
        public abstract void cancelUpdate();

        public void networkError() {
        }

        public void newestVersion() {
        }

        public void requestUpdateComplete() {
        }

        public abstract void showUpdateDialog();
    }
}
