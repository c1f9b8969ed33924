/*
 * Downloads the user's bound boxes from the server and mirrors them into local storage. It
 * replaces the box table and inserts or updates each box's hwid, sound switch and firmware version
 * in the device info table. start checks for a network, calls onStart, and subscribes to
 * getBindedBoxs on the io scheduler. onNext writes the database, stores the first box's hwid and
 * goes through updateBoxSetIfNeed and handleAll to report that hwid. An empty list clears the
 * boxes and reports "". A non-zero response code or an error ends in onFail, on the UI thread only
 * when the context is a BaseActivity.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.base.excptionbase.DingException;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.dingbox.net.DingBindApi;
import com.evrodor.dingbox.dingbox.net.DingPlanApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.util.dingbox.NetUtil;

import java.util.List;

import rx.schedulers.Schedulers;

/**
 * 获取小盒子列表逻辑封装
 */
public class SyncNetBoxInfoProcessor extends BaseBoxProcessor {
    private static final String TAG = SyncNetBoxInfoProcessor.class.getClass().getSimpleName();

    /**
     * Created on first use by getDingBindApi with an authenticated Retrofit instance.
     */
    private DingBindApi dingBindApi;

    private DingPlanApi dingPlanApi;

    SyncBoxInfoListener listener;

    /**
     * States for boxUpdate. handleAll does nothing for INI, reports success for 2 and fails for
     * anything else; SUCCESS and ALL_SUCCESS share the value 2.
     */
    public static final int INI = 0;
    public static final int FAILED = 1;
    public static final int SUCCESS = 2;
    public static final int ALL_SUCCESS = 2;

    /**
     * Set to the first returned box's hwid right before updateBoxSetIfNeed; this is the value
     * onSuccess receives.
     */
    String simpleMacAddress;

    private int boxUpdate;

    public SyncNetBoxInfoProcessor(Context context) {
        super(context);
    }

    public SyncNetBoxInfoProcessor(Context context, SyncBoxInfoListener listener) {
        super(context);
        setListener(listener);
    }

    private DingBindApi getDingBindApi() {
        if (dingBindApi == null) {
            dingBindApi = new AuthRetrofitFactory(ctx.getApplicationContext())
                    .create()
                    .create(DingBindApi.class);
        }
        return dingBindApi;
    }

    /**
     * Both branches set ALL_SUCCESS and call handleAll, so the result does not depend on whether a
     * local record existed before.
     */
    private void updateBoxSetIfNeed(final ResBindBox newBind, ResBindBox oldData) {
        if (null == oldData) {
            // New bind data
            boxUpdate = ALL_SUCCESS;
            handleAll();
        } else {
            boxUpdate = ALL_SUCCESS;
            handleAll();
        }
    }

    public void handleAll() {
        if (boxUpdate == ALL_SUCCESS) {
            listenerSuccess(simpleMacAddress);
        } else if(boxUpdate != INI) {
            listenerFail(ProcessorErrorCode.ERRORCODE_SYNCBOXINFO_FAIL);
        }
    }

    void listenerFail(int errorCode) {
        listenerFail(errorCode, 0);
    }

    @Override
    public void listenerFail(final int errorCode,int subErrorCode) {
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFail(errorCode);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFail(errorCode);
            }
        }

    }

    /**
     * Does nothing; success is reported through listenerSuccess(String) so the hwid can be passed
     * on.
     */
    @Override
    public void listenerSuccess() {
    }

    /**
     * Uses the same thread rule as listenerFail: UI thread when ctx is a BaseActivity, otherwise
     * the calling thread, which is an io thread when called from onNext.
     */
    void listenerSuccess(final String hwid) {
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess(hwid);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onSuccess(hwid);
            }
        }
    }

    public interface SyncBoxInfoListener {
        void onStart();

        void onSuccess(String hwid);

        void onFail(int errorCode);
    }

    public void setListener(SyncBoxInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {

        // Fails before onStart, so the listener may get onFail without onStart.
        if (!NetUtil.netAvailable(ctx)) {
            listenerFail(ProcessorErrorCode.ERRORCODE_SYNCBOXINFO_NONET);
            return;
        }

        // Set before the request so that handleAll reports success once onNext has written the
        // data.
        boxUpdate = ALL_SUCCESS;

        if (listener != null) {
            listener.onStart();
        }
        // There is no observeOn, so onNext and all database writes run on an io thread.
        subscription = getDingBindApi()
                .getBindedBoxs()
                .subscribeOn(Schedulers.io())
                .subscribe(new BaseSubscriber<BaseResponse<List<ResBindBox>>>() {
                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof DingException) {
                            listenerFail(
                                    ((DingException) e).getErrorCode(),
                                    ((DingException) e).getSubErrorCode());
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_SYNCBOXINFO_UNKNOW);
                        }
                    }

                    @Override
                    public void onFinally() {

                    }

                    @Override
                    public void onNext(BaseResponse<List<ResBindBox>> response) {
                        // Code 0 means the server accepted the request; any other code fails with
                        // NOREPONSE.
                        if (response.getCode() == 0) {
                            List<ResBindBox> boxs = response.getData();
                            if (boxs != null && !boxs.isEmpty()) {
                                ResBindBox newBindedData = boxs.get(0);

                                // The old record must be read before delAllByUid removes it.
                                ResBindBox oddResBindBox = BoxDBController.getInstance(ctx)
                                        .getBindBoxDeviceByHwid(newBindedData.getHwid());
                                // Deleting and then inserting replaces the whole stored box list
                                // with the server's list.
                                BoxDBController.getInstance(ctx).delAllByUid();
                                BoxDBController.getInstance(ctx).inserDevices(boxs);

                                for (int i = 0; i < boxs.size(); i++) {
                                    BoxConfigInfo boxInfo = new BoxConfigInfo();
                                    boxInfo.setHwid(boxs.get(i).getHwid());
                                    boxInfo.setAudioSwitcher(boxs.get(i).getSoundSwitch());
                                    // fwVer is parsed as a float, multiplied by 10 and truncated,
                                    // for example "1.5" becomes 15 and is stored as "15". A string
                                    // that does not parse throws NumberFormatException inside
                                    // onNext.
                                    boxInfo.setFirmwareVersion(((int) (Float.valueOf(boxs.get(i).getFwVer()) * 10)) + "");

                                    // Inserts or updates: a known hwid is updated in place, and a
                                    // new one is inserted.
                                    if (DeviceInfoDBController.getInstance(ctx).getInfoByHwid(
                                            boxs.get(i).getHwid()) != null) {
                                        DeviceInfoDBController.getInstance(ctx).updateByHwid(boxInfo);
                                        continue;
                                    }
                                    DeviceInfoDBController.getInstance(ctx).insertInfo(boxInfo);
                                }
                                // Only the first box's hwid is reported, even when several boxes
                                // come back.
                                simpleMacAddress = newBindedData.getHwid();
                                updateBoxSetIfNeed(newBindedData, oddResBindBox);
                            } else {
                                // A null or empty list clears the stored boxes but leaves device
                                // info rows untouched, and reports success with an empty hwid.
                                BoxDBController.getInstance(ctx).delAllByUid();
                                listenerSuccess("");
                            }
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_SYNCBOXINFO_NOREPONSE);
                        }
                    }
                });
    }
}
