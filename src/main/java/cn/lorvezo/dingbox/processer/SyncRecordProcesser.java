/*
 * Moves medication records from the connected box to the server and then clears them from the box.
 * start() makes sure the box service exists, ensureDeviceBound() binds through
 * BindActiveDeviceProcesser when the box is neither connected nor connecting, and syncRecords()
 * chains four steps: read records from the box and store them, upload every record still at sync
 * status 0, mark the server-confirmed records synced, and send the clear command. Any failure ends
 * the chain with a DingException code, and the listener hears either onFinish or onError, posted
 * to the UI thread when the context is an activity.
 */
package cn.lorvezo.dingbox.processer;

import android.content.Context;

import cn.lorvezo.boxble.order.command.ClearMedRecordOrderCommand;
import cn.lorvezo.boxble.order.command.SyncMedRecordOrderCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.DingBoxService;
import cn.lorvezo.dingbox.common.error.DingException;
import cn.lorvezo.dingbox.data.api.DingPlanApi;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.bean.MedRecord;
import cn.lorvezo.dingbox.data.db.RecordDBController;
import cn.lorvezo.dingbox.data.request.ReqAddMedRecord;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.base.Processer;
import cn.lorvezo.dingbox.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SyncRecordProcesser extends Processer {

    private static final String TAG = SyncRecordProcesser.class.getSimpleName();
    /**
     * Last list parsed from the box's sync reply, set inside handleRecords.
     */
    List<MedRecord> records;
    DingPlanApi planApi;
    /**
     * Taken from BoxManager at construction and may be null then; start() fetches it again after
     * launching the SDK.
     */
    DingBoxService boxService;
    BoxInfo boxInfo;
    SyncRecordListener listener;

    public SyncRecordProcesser(Context context, SyncRecordListener listener) {
        super(context);
        this.boxInfo = BoxManager.getInstance(context).getBoxInfo();
        this.boxService = BoxManager.getInstance(context).getService();
        this.listener = listener;
    }


    /**
     * Binds only when the service is neither connected nor connecting, so a connection in progress
     * goes straight to syncRecords; a bind failure is reported as 702 with the binder's sub-code
     * and no sync is attempted.
     */
    final void ensureDeviceBound() {
        //是否绑定盒子
        if (!boxService.isConnected() && !boxService.isConnecting()) {
            BindActiveDeviceProcesser bindACDProcesser = new BindActiveDeviceProcesser(context, boxInfo);
            bindACDProcesser.setListener(new BindActiveDeviceProcesser.BindActiveListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(int errno, int subErrno) {
                    SyncRecordProcesser.this.reportError(702, subErrno);
                }

                @Override
                public void onSuccess() {

                    syncRecords();
                }
            });

            bindACDProcesser.start();
        } else {

            syncRecords();
        }

    }

    final void syncRecords() {
        // The box read runs on the main thread: in RxJava 1 the subscribeOn closest to the source
        // decides where OnSubscribe runs, so the later subscribeOn(io) does not move it.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                boxService.execute(new SyncMedRecordOrderCommand(new BaseCommand.CommandListener() {

                    public void handleRecords(ArrayList<String> ret) {

                        List<MedRecord> records = SyncRecordProcesser.this.toMedRecords(ret);
                        SyncRecordProcesser.this.records = records;
                        if (records != null && !records.isEmpty()) {
                            long[] ids = new long[records.size()];
                            for (int i = 0; i < records.size(); i++) {
                                MedRecord record = records.get(i);
                                // Each parsed record is written with updateRecord, keyed by plan
                                // item id, plan time in epoch seconds and the box's compact
                                // address.
                                ids[i] = RecordDBController.getInstance().updateRecord(record.getMplanItemId(), MedRecord.toEpochSeconds(record.getPlanTime()), boxInfo.getCompactAddress(), record);
                            }

                            if (ids == null || ids.length == 0) {
                                subscriber.onError(new DingException(1002));
                            }
                        }


                        // Pending work is read back from the database rather than taken from the
                        // box reply, so records left unsynced by an earlier failed run are
                        // uploaded too, even when the box returned nothing; with none pending the
                        // chain fails with 1006 and onFinish is not called.
                        List<MedRecord> pendingRecords = RecordDBController.getInstance().queryByTongBuStatus(0, boxInfo.getCompactAddress());
                        if (pendingRecords != null && !pendingRecords.isEmpty()) {
                            subscriber.onNext(true);
                        } else {
                            subscriber.onError(new DingException(1006));
                        }

                    }


                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSuccess(Object ret) {
                        // The cast assumes the sync command delivers a list of record strings.
                        handleRecords((ArrayList<String>) ret);
                    }

                    @Override
                    public void onError(int errorno) {
                        // A box-side failure becomes 1001, with the command's error number mapped
                        // to a processor sub-code.
                        subscriber.onError(new DingException(1001, ProcesserErrorCode.mapErrorCode(errorno)));
                    }

                }));
            }

        }).subscribeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<Boolean, Observable<BaseResponse<List<MedRecord>>>>() {
            @Override
            public Observable<BaseResponse<List<MedRecord>>> call(Boolean o) {

                // Queries status-0 records again instead of reusing the earlier list; for example,
                // if 3 records are pending, all 3 go into one addMedRecord request tagged with the
                // box's compact address.
                List<MedRecord> records = RecordDBController.getInstance().queryByTongBuStatus(0, boxInfo.getCompactAddress());

                return getPlanApi().addMedRecord(buildRequest(records));

            }
        }).subscribeOn(Schedulers.io())
                .flatMap(new Func1<BaseResponse<List<MedRecord>>, Observable<long[]>>() {
                    @Override
                    public Observable<long[]> call(final BaseResponse<List<MedRecord>> listBaseResponse) {

                        return Observable.create(new Observable.OnSubscribe<long[]>() {
                            @Override
                            public void call(Subscriber<? super long[]> subscriber) {
                                // A zero code plus a non-empty id array from markRecordsSynced
                                // continues the chain; an empty or null array fails with 1004 and
                                // a non-zero code with 1003, both before the box is cleared.
                                if (listBaseResponse.getCode() == 0) {
                                    long[] result = RecordDBController.getInstance().markRecordsSynced(listBaseResponse.getData());

                                    if (result != null && result.length != 0) {
                                        subscriber.onNext(result);
                                    } else {
                                        subscriber.onError(new DingException(1004));
                                    }
                                } else {
                                    subscriber.onError(new DingException(1003));
                                }
                            }
                        });

                    }
                }).flatMap(new Func1<long[], Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(long[] longs) {

                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber<? super Boolean> subscriber) {

                        // Clearing comes last, so records are erased from the box only after the
                        // server accepted them and they were marked synced locally; any earlier
                        // error skips this step and leaves them on the box.
                        boxService.execute(new ClearMedRecordOrderCommand(new BaseCommand.CommandListener() {

                            public void handleResult(String ret) {

                                subscriber.onNext(true);
                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onSuccess(Object ret) {
                                handleResult((String) ret);
                            }

                            @Override
                            public void onError(int errorno) {
                                // 1005 means the upload and local marking succeeded but clearing
                                // the box failed.
                                subscriber.onError(new DingException(1005, ProcesserErrorCode.mapErrorCode(errorno)));
                            }
                        }));
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        }).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                // Only the DingException code reaches the listener, with sub-code 0; any other
                // throwable becomes 1007.
                if (e instanceof DingException) {
                    SyncRecordProcesser.this.notifyError(((DingException) e).getCode());
                } else {
                    SyncRecordProcesser.this.notifyError(1007);
                }
            }

            @Override
            public void onNext(Boolean aBoolean) {

                SyncRecordProcesser.this.notifyFinished();

            }
        });

    }

    /**
     * Builds the plan API once from an authenticated Retrofit on the application context and
     * reuses it afterwards.
     */
    final DingPlanApi getPlanApi() {

        if (this.planApi == null) {
            planApi = new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingPlanApi.class);
        }
        return planApi;
    }

    /**
     * Keeps input order, one MedRecord per string; an empty list gives an empty result, and a null
     * list throws in the for-each.
     */
    public List<MedRecord> toMedRecords(List<String> recs) {

        List<MedRecord> list = new ArrayList<>();

        for (String rec : recs) {
            list.add(MedRecord.parseRecord(rec));
        }

        return list;
    }

    /**
     * With no service yet, launches the SDK and waits for onConnected to fetch the service before
     * binding; onBinding does nothing.
     */
    public void start() {
        if (boxService == null) {
            BoxManager.getInstance(context).launch(new BoxManager.LauchSDKListener() {
                @Override
                public void onBinding() {
                }

                @Override
                public void onConnected() {

                    boxService = BoxManager.getInstance(context).getService();
                    ensureDeviceBound();
                }
            });
        } else {
            ensureDeviceBound();
        }
    }

    /**
     * Reports nothing when the context is not a BaseActivity, unlike notifyFinished, which then
     * calls the listener directly.
     */
    void notifyError(final int errorno) {

        if (context instanceof BaseActivity) {

            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(errorno, 0);
                    }
                }
            });
        }
    }

    /**
     * Same activity-only posting as notifyError, but forwards the sub-code; used for the 702 bind
     * failure.
     */
    public void reportError(final int errorno, final int subErrno) {

        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(errorno, subErrno);
                    }
                }
            });
        }

    }

    /**
     * The request carries the box's compact address as hwid together with the records to upload.
     */
    public ReqAddMedRecord buildRequest(List<MedRecord> records) {

        ReqAddMedRecord req = new ReqAddMedRecord();
        req.setHwid(boxInfo.getCompactAddress());
        req.setMrecords(records);

        return req;
    }

    /**
     * Posts onFinish to the UI thread for an activity context, otherwise calls it on the current
     * thread.
     */
    public void notifyFinished() {

        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (listener != null) {
                        listener.onFinish();
                    }
                }
            });
        } else {

            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    public interface SyncRecordListener {

        void onFinish();

        void onError(int errorno, int sub_errno);

    }
}
