/*
 * Asks the server which nearby boxes are already bound and reports the result to a
 * CheckDevicesStatusListener. start() calls startGetDevicesStatus(), which builds one
 * ReqBoxsStatus from the scanned BTDevice list. It sends the request through a lazily created
 * DingBindApi on an io thread and handles the reply on the main thread. The reply is filtered into
 * BoxInfo entries: unbound boxes, plus the bound box whose address equals mMac when mMac is set.
 * Every outcome ends in exactly one onSuccess or onFail call, posted to the UI thread when ctx is
 * a BaseActivity, and it is dropped if no listener is set.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;
import android.text.TextUtils;

import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.activity.BaseBLEActivity;
import com.evrodor.dingbox.dingbox.net.DingBindApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqBoxInfo;
import com.evrodor.dingbox.dingbox.net.bean.ReqBoxsStatus;
import com.evrodor.dingbox.dingbox.net.bean.ResStatus;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 通过接口判断设备是否已绑定
 */
public class CheckBoxStatusProcessor extends BaseBoxProcessor {

    private static final String TAG = CheckBoxStatusProcessor.class.getSimpleName();
    /**
     * May be null, for example after the first constructor; onStart, onSuccess and onFail are then
     * skipped without error.
     */
    CheckDevicesStatusListener listener;
    List<BTDevice> devices;
    DingBindApi dingBoxApi;
    /**
     * An empty value selects the unbound-only filter in onNext; only the first constructor sets
     * it, so the listener constructor always filters to unbound boxes.
     */
    private String mMac = "";

    /**
     * Sets no listener, so call setListener before start() or the results are lost.
     */
    public CheckBoxStatusProcessor(List<BTDevice> devices, Context context, String currentMac) {
        super(context);
        this.devices = devices;
        this.mMac = currentMac;
    }

    public CheckBoxStatusProcessor(List<BTDevice> devices, BaseBLEActivity context,
            CheckDevicesStatusListener listener) {
        super(context);
        this.devices = devices;
        this.listener = listener;
    }

    /**
     * Returns null for a null or empty device list, which startGetDevicesStatus turns into
     * ERRORCODE_CHECKBOXSTATUS_NODEVICE. Each device's firmware version is sent as a decimal
     * string, so 12 becomes "12".
     */
    private ReqBoxsStatus getDevicesStatusRequest() {
        ReqBoxsStatus req = null;
        if (devices != null && !devices.isEmpty()) {
            req = new ReqBoxsStatus();
            List<ReqBoxInfo> reqBoxInfos = new ArrayList<>();
            for (BTDevice device : devices) {
                BoxConfigInfo info = device.getInfo();
                int fwVersionId = info.getFirmwareVersion();
                ReqBoxInfo boxInfo = new ReqBoxInfo();
                boxInfo.setHwid(device.getAddress());
                boxInfo.setHwProdId(info.getHwProdId());
                boxInfo.setFirmwareVersion(String.valueOf(fwVersionId));
                reqBoxInfos.add(boxInfo);
            }
            req.setMboxes(reqBoxInfos);
        }
        return req;
    }

    private DingBindApi getDingBoxApi() {

        // Built on first use and kept, so repeated start() calls reuse one API instance.
        if (dingBoxApi == null) {
            AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory(ctx);
            dingBoxApi = retrofitFactory.create().create(DingBindApi.class);
        }
        return dingBoxApi;
    }

    private void startGetDevicesStatus() {
        // onStart fires before the device list is checked, so an empty list still produces onStart
        // followed by onFail.
        if (listener != null) {
            listener.onStart();
        }
        ReqBoxsStatus req = getDevicesStatusRequest();
        if (req != null) {
            // The request runs on the io scheduler and the callbacks run on the Android main
            // thread; the handle goes into the inherited subscription field.
            subscription = getDingBoxApi().getBoxsStatus(req)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<BaseResponse<List<ResStatus>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any transport or parsing error becomes code 201 with subCode 0; the
                            // Throwable's details are not passed on.
                            listenerFail(ProcessorErrorCode.ERRORCODE_CHECKBOXSTATUS_GETDEVICESTATUSFAIL);
                        }

                        @Override
                        public void onNext(BaseResponse<List<ResStatus>> res) {
                            // Any non-zero server code is reported as SERVICEERROR first; 806 and
                            // 801 additionally select a string resource, and other codes select
                            // none.
                            if (res.getCode() != 0) {
                                listenerFail(ProcessorErrorCode.ERRORCODE_CHECKBOXSTATUS_SERVICEERROR);
                                if (res.getCode() == 806) {
                                    notifyMsg(ctx.getString(R.string.ding_http_error806));
                                } else if (res.getCode() == 801) {
                                    notifyMsg(ctx.getString(R.string.ding_http_error801));
                                }
                                return;
                            }
                            List<ResStatus> statusList = res.getData();
                            int size = statusList.size();
                            int deviceSize = devices.size();

                            List<BoxInfo> infoList = new ArrayList<>(size);
                            // Each server status is compared with each scanned device by simple
                            // MAC address, and output follows the server's order. A status with no
                            // matching device adds nothing, and a duplicated status adds its box
                            // twice.
                            for (int i = 0; i < size; i++) {
                                ResStatus status = statusList.get(i);
                                for (int j = 0; j < deviceSize; j++) {
                                    BTDevice data = devices.get(j);
                                    if (TextUtils.equals(status.getHwid(), data.getSimpleMacAddress())) {
                                        // With mMac empty, statuses 1 and 0 for two boxes yield
                                        // one entry, the status-0 box.
                                        if (TextUtils.isEmpty(mMac)) {
                                            if (status.getBindStatus() != 1) {
                                                //未绑定的盒子
                                                BoxInfo info = new BoxInfo();
                                                info.setBoxAddress(data.getAddress());
                                                info.setBoxName(data.getName());
                                                info.setStatus(status.getBindStatus());
                                                info.setExtraInfo(data.getInfo());
                                                infoList.add(info);
                                            }
                                        } else if (status.getBindStatus() != 1
                                                || data.getAddress().equals(mMac) && status.getBindStatus() == 1) {
                                            //未绑定的盒子，或地址为mMac的已绑定盒子
                                            BoxInfo info = new BoxInfo();
                                            info.setBoxAddress(data.getAddress());
                                            info.setBoxName(data.getName());
                                            info.setStatus(status.getBindStatus());
                                            info.setExtraInfo(data.getInfo());
                                            infoList.add(info);
                                        }

                                    }
                                }
                            }

                            // Success is reported even when infoList is empty, for example when
                            // every matched box is bound.
                            listenerSuccess(infoList);
                        }
                    });
        } else {
            listenerFail(ProcessorErrorCode.ERRORCODE_CHECKBOXSTATUS_NODEVICE);
        }
    }

    /**
     * Shortcut that reports the given code with subCode 0.
     */
    void listenerFail(int errorcode) {
        this.listenerFail(errorcode, 0);
    }

    @Override
    public void listenerFail(final int code, final int subCode) {
        if (listener == null) {
            return;
        }
        // Inside an activity the callback is posted to its UI thread; for any other Context it
        // runs on the calling thread.
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(code, subCode);
                }
            });
        } else {
            listener.onFail(code, subCode);
        }
    }

    @Override
    @Deprecated
    public void listenerSuccess() {

    }

    void listenerSuccess(final List<BoxInfo> deviceList) {
        if (listener == null) {
            return;
        }
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(deviceList);
                }
            });
        } else {
            listener.onSuccess(deviceList);
        }

    }

    public void setListener(CheckDevicesStatusListener listener) {
        this.listener = listener;
    }

    private void notifyMsg(String msg) {
    }

    @Override
    public void start() {
        startGetDevicesStatus();
    }

    /**
     * Each start() yields onStart followed by at most one onSuccess or onFail.
     */
    public interface CheckDevicesStatusListener {

        void onStart();

        void onSuccess(List<BoxInfo> infoList);

        void onFail(int code, int subCode);
    }
}
