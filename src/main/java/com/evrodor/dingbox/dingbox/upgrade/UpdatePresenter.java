/*
 * Runs a firmware update for one Bluetooth device. update downloads the file, verify compares its
 * MD5 with the given checksum off the main thread, and on a match startUpdate launches DfuService
 * with the file as a zip. DFU progress arrives through the overridden listener methods, which
 * report to UpgradeListener when the update completes or fails. registerDfuListener must be called
 * before starting for those callbacks to arrive, and unRegisterDfuListener when done.
 */
package com.evrodor.dingbox.dingbox.upgrade;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.util.dingbox.SecurityUtil;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdatePresenter extends DfuProgressListenerAdapter {

    private Context context;
    String deviceAddress;
    String deviceName;
    /**
     * May be null; every use checks it first.
     */
    UpgradeListener listener;

    public UpdatePresenter(Context context, String deviceAddress, String deviceName) {
        this.context = context;
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
    }

    public void registerDfuListener() {
        DfuServiceListenerHelper.registerProgressListener(context, this);
    }

    public void setUpgradeListener(UpgradeListener listener) {
        this.listener = listener;
    }

    public void update(String url, final String checksum) {
        final DownloadRetrofitFactory retrofit = new DownloadRetrofitFactory(context);
        String saveName = url.replace(retrofit.getHost(), "");
        retrofit.load(saveName, new BaseSubscriber<String>() {
            @Override
            public void onNext(String fileName) {
                // fileName is the saved file's full path, checked before anything is flashed.
                verify(checksum, fileName);
            }

            @Override
            public void onFinally() {
                Log.e("VersionResponse", "-------loadfinish-------");
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (null != listener) {
                    // A download failure calls only onError, not onFinally.
                    listener.onError();
                }
            }
        });
    }

    public void verify(final String checksum, final String fileName) {
        rx.Observable.create(new rx.Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                String md5 = SecurityUtil.getFileMD5(fileName);
                // TextUtils.equals is null-safe and case-sensitive, so checksum must use the same
                // letter case that SecurityUtil.getFileMD5 returns.
                if (TextUtils.equals(checksum, md5)) {
                    subscriber.onNext(true);
                } else {
                    subscriber.onNext(false);
                }
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        if (result) {
                            startUpdate(deviceAddress, deviceName, fileName);
                        } else {
                            if (null != listener) {
                                // A checksum mismatch calls onError but not onFinally, unlike the
                                // DFU error path.
                                listener.onError();
                            }
                        }
                    }

                    @Override
                    public void onFinally() {
                    }
                });
    }

    public void startUpdate(@NonNull String deviceAddress, @NonNull String deviceName,
                            @NonNull String zipPath) {

        if (!deviceAddress.contains(":")) {
            // Inserts a colon after every pair except the last: "AABBCCDDEEFF" becomes
            // "AA:BB:CC:DD:EE:FF".
            deviceAddress = deviceAddress.replaceAll("(..)(?!$)", "$1:");
        }
        // The bond is not kept after the update, and the DFU service notification is turned off.
        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setDisableNotification(true);

        // The Uri argument is null, so the library reads the zip from the file path.
        starter.setZip(null, zipPath);
        // If DfuService is already running, nothing starts and no listener call is made.
        if (!isDfuServiceRunning()) {
            // Drops the box service's own connection before DFU takes over the device.
            BoxManager.getInstance(context).getBoxService().disConnect();
            starter.start(context, DfuService.class);
        }
    }

    public void unRegisterDfuListener() {
        DfuServiceListenerHelper.unregisterProgressListener(context, this);
    }
    //=================================DfuProgressLisenter=================================

    @Override
    public void onDeviceConnected(String deviceAddress) {
        super.onDeviceConnected(deviceAddress);
        Log.e("DfuProgressListener", "--------onDeviceConnected--------" + deviceAddress);
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        super.onDeviceDisconnected(deviceAddress);
        Log.e("DfuProgressListener", "--------onDeviceDisconnected--------" + deviceAddress);
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        super.onDfuAborted(deviceAddress);
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        super.onDfuCompleted(deviceAddress);
        Log.e("DfuProgressListener", "--------onDfuCompleted--------" + deviceAddress);
        if (null != listener) {
            // On success the listener gets onSuccess and then onFinally.
            listener.onSuccess();
            listener.onFinally();
        }
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        super.onDfuProcessStarted(deviceAddress);
        Log.e("DfuProgressListener", "--------onDfuProcessStarted--------" + deviceAddress);

    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        super.onError(deviceAddress, error, errorType, message);
        Log.e("DfuProgressListener", "--------onError--------" + deviceAddress);
        if (null != listener) {
            // DFU errors call onError and then onFinally.
            listener.onError();
            listener.onFinally();
        }
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed,
                                  int currentPart, int partsTotal) {
        super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
        Log.e("DfuProgressListener", "--------onProgressChanged----deviceAddress----" + deviceAddress +
            ", percent :" +percent + ", currentPart :" +currentPart + ", partsTotal :" +partsTotal);
    }

    public boolean isDfuServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and each one is compared with
        // DfuService by class name.
        for (ActivityManager.RunningServiceInfo runningServiceInf : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(runningServiceInf.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * onSuccess follows only a completed DFU. onError follows a download failure, a checksum
     * mismatch or a DFU error. onFinally follows only DFU completion or a DFU error.
     */
    public interface UpgradeListener {

        void onSuccess();

        void onError();

        void onFinally();
    }
}
