package cn.lorvezo.dingbox.update;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.common.SecurityUtil;
import cn.lorvezo.dingbox.common.Utils;
import cn.lorvezo.dingbox.net.task.BaseSubscriber;
import cn.lorvezo.dingbox.service.DfuService;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdatePresenter extends DfuProgressListenerAdapter implements UpdatePresenterImp {

    private Context context;
    String deviceAddress;
    String deviceName;
    UpgradeListener listener;

    public UpdatePresenter(Context context, String deviceAddress, String deviceName) {
        this.context = context;
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
    }

    public void register() {
        DfuServiceListenerHelper.registerProgressListener(context, this);
    }

    public void setListener(UpgradeListener listener) {
        this.listener = listener;
    }

    public void download(String url, final String checksum) {
        String saveName = url.replace("http://dl.firmware.example/", "");
        final DownloadRetrofit retrofit = new DownloadRetrofit(context);
        retrofit.download(saveName, new BaseSubscriber<String>() {
            @Override
            public void onNext(String fileName) {
                verify(checksum, fileName);
            }

            @Override
            public void c_() {
                Log.e("VersionResponse", "-------loadfinish-------");
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (null != listener) {
                    listener.onUpgradeFailed();
                }
            }
        });
    }

    public void verify(final String checksum, final String fileName) {
        rx.Observable.create(new rx.Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                String md5 = SecurityUtil.md5FileHex(fileName);
                if (TextUtils.equals(checksum, md5)) {
                    subscriber.onNext(true);
                } else {
                    subscriber.onNext(false);
                }
                subscriber.h_();
            }
        })
                .b(Schedulers.b())
                .a(AndroidSchedulers.a())
                .b(new BaseSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        if (result) {
                            startUpdate(deviceAddress, deviceName, fileName);
                        } else {
                            if (null != listener) {
                                listener.onUpgradeFailed();
                            }
                        }
                    }

                    @Override
                    public void c_() {
                    }
                });
    }

    public void startUpdate(@NonNull String deviceAddress, @NonNull String deviceName,
                            @NonNull String zipPath) {

        if (!deviceAddress.contains(":")) {
            deviceAddress = Utils.formatMacAddress(deviceAddress);
        }
        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setDisableNotification(true);

        starter.setZip(null, zipPath);
        if (!isDfuServiceRunning()) {
            BoxManager.getInstance(context).getService().h().h();
            starter.start(context, DfuService.class);
        }
    }

    public void unregister() {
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
            listener.onUpgradeSuccess();
            listener.onUpgradeFinished();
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
            listener.onUpgradeFailed();
            listener.onUpgradeFinished();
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
        for (ActivityManager.RunningServiceInfo runningServiceInf : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(runningServiceInf.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public interface UpgradeListener {

        void onUpgradeSuccess();

        void onUpgradeFinished();

        void onUpgradeFailed();
    }
}
