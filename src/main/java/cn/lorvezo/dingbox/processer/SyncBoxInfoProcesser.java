/*
 * Synchronises the user's bound boxes from the server into the local database and, when the first
 * box is new locally or its configuration changed, also refreshes that box's medication records.
 * sync() runs the box-list request on an RxJava IO thread, where a filter step rewrites the box,
 * device-config and plan tables and decides whether to continue; only then does a flatMap fetch
 * records, which are stored and reported on the main thread. The boxId field carries the chosen
 * hwid from the IO-thread steps to the main-thread subscriber.
 */
package cn.lorvezo.dingbox.processer;

import android.content.Context;
import android.text.TextUtils;

import cn.lorvezo.boxble.modle.BoxConfigInfo;
import cn.lorvezo.dingbox.common.NetUtil;
import cn.lorvezo.dingbox.common.error.DingException;
import cn.lorvezo.dingbox.data.api.DingBindApi;
import cn.lorvezo.dingbox.data.api.DingPlanApi;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.DeviceInfoDBController;
import cn.lorvezo.dingbox.data.db.PlanDBController;
import cn.lorvezo.dingbox.data.db.RecordDBController;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResBindBox;
import cn.lorvezo.dingbox.data.response.ResRecords;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.base.Processer;
import cn.lorvezo.dingbox.ui.base.BaseActivity;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SyncBoxInfoProcesser extends Processer {

    private final static String TAG = SyncBoxInfoProcesser.class.getClass().getSimpleName();
    /**
     * May be null; every notification checks it first, so with no listener the sync still writes
     * the database but reports nothing.
     */
    SyncBoxInfoListener listener;
    private DingBindApi bindApi;
    private DingPlanApi planApi;

    public SyncBoxInfoProcesser(Context context, SyncBoxInfoListener listener) {
        super(context);
        setListener(listener);
    }

    private DingBindApi getBindApi() {
        if (bindApi == null) {
            bindApi = new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingBindApi.class);
        }
        return bindApi;
    }

    final DingPlanApi getPlanApi() {

        if (planApi == null) {
            planApi = new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingPlanApi.class);
        }
        return planApi;
    }

    /**
     * Hwid of the box whose records are being fetched; written by the filter and flatMap steps on
     * the IO thread and read by onNext on the main thread to tag stored records and report the
     * result.
     */
    String boxId;

    public void sync() {

        // With no network the sync ends here with 401 before onStart, so the listener can see
        // onError without a preceding onStart.
        if (!NetUtil.isNetworkAvailable(context)) {
            notifyError(401);
            return;
        }

        if (listener != null) {
            listener.onStart();
        }

        // The filter returns true only when the first box is new locally or its updateTime
        // changed; every false branch has already notified the listener, so the stream then
        // completes without reaching onNext.
        this.getBindApi().fetchBoxList()
                .subscribeOn(Schedulers.io()).filter(new Func1<BaseResponse<List<ResBindBox>>, Boolean>() {
            @Override
            public Boolean call(BaseResponse<List<ResBindBox>> boxesBaseResponse) {

                if (boxesBaseResponse.getCode() == 0) {

                    List<ResBindBox> boxes = boxesBaseResponse.getData();

                    if (boxes != null && !boxes.isEmpty()) {

                        //有多个盒子默认选取第一个盒子
                        ResBindBox box = boxes.get(0);
                        // Read before deleteAll, otherwise the cached row would already be gone
                        // and the comparison below would always take the refresh path.
                        ResBindBox box_old = BoxDBController.getInstance().queryByHwid(box.getHwid());
                        BoxDBController.getInstance().deleteAll();
                        // The box table is replaced wholesale, so boxes no longer returned by the
                        // server disappear locally.
                        BoxDBController.getInstance().insertBoxes(boxes);
                        //插入或更新所有盒子的配置参数
                        for (int i = 0; i < boxes.size(); i++) {
                            BoxConfigInfo info = new BoxConfigInfo();
                            info.setHwid(boxes.get(i).getHwid());
                            info.setAudioSwitcher(boxes.get(i).getSoundSwitch());
                            info.setExtraDelay(boxes.get(i).getRemindTimeLength());
                            // Upsert keyed by hwid: if the server returns boxes A and B and only A
                            // has a config row, A's row is updated and B's inserted; config rows
                            // for boxes not returned are not removed here.
                            if (DeviceInfoDBController.getInstance().queryByHwid(boxes.get(i).getHwid()) != null) {
                                DeviceInfoDBController.getInstance().updateInfo(info);
                            } else {
                                DeviceInfoDBController.getInstance().insertInfo(info);
                            }
                        }

                        //若服务器的updateTime与本地的updateTime相同，说明盒子配置文件无修改，则使用本地缓存
                        if (box_old != null && TextUtils.equals(box.getUpdateTime(), box_old.getUpdateTime())) {

                            notifySynced(box_old.getHwid());

                            return false;
                        } else {

                            //	盒子更新的时候本地需要删除用药数据，重新存储
                            List<MedPlan> plans = box.getMplanItems();
                            // Deleting first keeps plans dropped on the server from surviving
                            // beside the new list.
                            PlanDBController.getInstance().deleteByHwid(box.getHwid());
                            PlanDBController.getInstance().insertPlans(plans, box.getHwid());
                            boxId = box.getHwid();
                            return true;
                        }
                    } else {

                        // With no bound boxes the box table is emptied and success is reported
                        // with an empty hwid; plan and config rows are left as they are.
                        BoxDBController.getInstance().deleteAll();
                        notifySynced("");
                        return false;
                    }
                } else {

                    notifyError(402);
                    return false;
                }
            }
        }).flatMap(new Func1<BaseResponse<List<ResBindBox>>, Observable<BaseResponse<ResRecords>>>() {
            @Override
            public Observable<BaseResponse<ResRecords>> call(BaseResponse<List<ResBindBox>> boxesBaseResponse) {
                // Only responses the filter passed get here, so this is the same first box and the
                // assignment repeats the hwid already stored.
                String boxId = boxesBaseResponse.getData().get(0).getHwid();
                SyncBoxInfoProcesser.this.boxId = boxId;
                return SyncBoxInfoProcesser.this.getPlanApi().fetchRecords(null, null, boxId);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BaseResponse<ResRecords>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                // A DingException keeps its own code and sub-code; any other throwable becomes
                // 404.
                if (e instanceof DingException) {

                    reportError(((DingException) e).getCode(), ((DingException) e).getSubCode());
                } else {

                    notifyError(404);
                }
            }

            @Override
            public void onNext(BaseResponse<ResRecords> resRecordsBaseResponse) {

                if (resRecordsBaseResponse.getCode() == 0) {

                    ResRecords resRecords = resRecordsBaseResponse.getData();

                    // Only a non-empty record list replaces the local table through deleteAll then
                    // insert; an empty list leaves stored records untouched but still reports
                    // success for boxId.
                    if (resRecords.getRecords() != null && !resRecords.getRecords().isEmpty()) {
                        //清空历史记录
                        RecordDBController.getInstance().deleteAll();
                        RecordDBController.getInstance().insertRecords(resRecords.getRecords(), boxId);
                        notifySynced(boxId);
                    } else {

                        notifySynced(boxId);
                    }
                } else {

                    notifyError(402);
                }
            }
        });
    }

    void notifyError(final int code) {

        reportError(code, 0);
    }

    /**
     * The unchecked cast means this path expects an activity context, unlike notifySynced; posting
     * to the UI thread is needed because the filter calls it from the IO thread.
     */
    public void reportError(final int code, final int subCode) {

        ((BaseActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (listener != null) {
                    listener.onError(code);
                }
            }
        });
    }

    public void setListener(SyncBoxInfoListener listener) {

        this.listener = listener;
    }

    /**
     * Called from the IO-thread filter and from main-thread onNext; with an activity context it
     * posts to the UI thread, otherwise it calls the listener directly on the current thread.
     */
    void notifySynced(final String hwid) {

        if(context instanceof BaseActivity){
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (listener != null) {

                        listener.onSynced(hwid);

                    }
                }
            });
        }else{
            if (listener != null) {

                listener.onSynced(hwid);
            }
        }

    }

    public interface SyncBoxInfoListener {

        void onStart();

        void onError(int code);

        void onSynced(String hwid);

    }
}
