/*
 * Reads the medication records held by the box, uploads them to the server, and clears them from
 * the box only after the server accepts the upload. start makes sure the box service exists and
 * doSync makes sure a link exists. syncRecords then runs one RxJava chain: box read, upload,
 * response check, box clear and a local database insert. The decoded records are kept in
 * cacheRecords between steps, so the upload and the insert read what the read step wrote. Results
 * reach SyncRecordListener on the main looper, and the first failing step ends the chain with its
 * error code.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrodor.boxble.order.command.ClearBoxRecordOrderCommand;
import com.evrodor.boxble.order.command.SyncBoxRecordOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.ReminderRecord;
import com.evrodor.dingbox.base.database.dingboxdb.RecordDBController;
import com.evrodor.dingbox.base.excptionbase.DingException;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.dingbox.net.DingPlanApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqAddMedRecord;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 读取盒子服药记录，上传到服务器后清除盒子中的记录
 */
public class SyncRecordProcessor extends BaseBoxProcessor {
    private static final String TAG = SyncRecordProcessor.class.getSimpleName();

    /**
     * Receives the outcome; when it is null, every result is dropped without notice.
     */
    private SyncRecordListener listener;
    /**
     * Current box and service as BoxManager reported them at construction; start reads both again
     * once BoxManager finishes starting.
     */
    private BoxInfo info;

    /**
     * Built on first use by getDingPlanApi and reused afterwards.
     */
    private DingPlanApi dingPlanApi;
    private DingBoxService service;

    /**
     * Records decoded by the box read. They are written before the read step emits, then read by
     * the upload request and by the final database insert, so they must not change while a sync
     * runs.
     */
    private List<ReminderRecord> cacheRecords;

    /**
     * Callbacks arrive on the main thread. The sub code in onFail is 0 on every path except a
     * failed bind, where the bind processor's sub code is passed on.
     */
    public interface SyncRecordListener {
        void onSuccess();

        void onFail(int errorCode, int subErrorCode);

        void onStart();
    }

    /**
     * Takes a snapshot of the current box and service; if the service is null here, start launches
     * the SDK before syncing.
     */
    public SyncRecordProcessor(Context context,
                               SyncRecordListener listener) {
        super(context);
        info = BoxManager.getInstance(context).getCurBoxInfo();
        service = BoxManager.getInstance(context).getBoxService();
        this.listener = listener;
    }

    /**
     * With no service yet, start waits for BoxManager to finish starting and refreshes info and
     * service before syncing, so doSync never runs with a null service.
     */
    @Override
    public void start() {
        if (service == null) {
            BoxManager.getInstance(ctx).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onStartComplete() {
                    info = BoxManager.getInstance(ctx).getCurBoxInfo();
                    service = BoxManager.getInstance(ctx).getBoxService();
                    doSync();
                }
            });
        } else {
            doSync();
        }
    }

    /**
     * A link that is still connecting counts as usable, so the records are read at once. Only when
     * the box is neither connected nor connecting is it bound first. A failed bind is reported as
     * 702 with the bind sub code, and the sync does not run.
     */
    private void doSync() {
        if (!service.isConnectted() && !service.isConnectting()) {
            BindActiveDeviceProcessor bindProcessor = new BindActiveDeviceProcessor(ctx, info);
            bindProcessor.setListener(new BindActiveDeviceProcessor.BindActiveListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess() {
                    syncRecords();
                }

                @Override
                public void onFail(int errorCode, int subErrorCode) {
                    listenerFail(702, subErrorCode);
                }
            });
            bindProcessor.start();
        } else {
            syncRecords();
        }
    }

    private DingPlanApi getDingPlanApi() {
        if (dingPlanApi == null) {
            AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory(ctx.getApplicationContext());
            dingPlanApi = retrofitFactory.create().create(DingPlanApi.class);
        }
        return dingPlanApi;
    }

    /**
     * Each step starts only after the previous one emits, so the box is cleared only after the
     * server answered with code 0. The database insert follows the clear, and any error skips all
     * later steps.
     */
    private void syncRecords() {
        // Step 1 asks the box for its stored records. This OnSubscribe runs on the main thread
        // because the subscribeOn nearest the source decides where the subscription starts.
        subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                SyncBoxRecordOrderCommand syncBoxRecordOrderCommand = new SyncBoxRecordOrderCommand(new BaseCommand.CommandListener<ArrayList<String>>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(ArrayList<String> list) {
                        // Each string becomes one record, in the same order. An empty list still
                        // goes through the chain, so an empty batch is uploaded and the box is
                        // cleared.
                        List<ReminderRecord> records = decodeRecords(list);
                        // Stored before onNext so that the upload step, which runs on that
                        // emission, sees these records.
                        cacheRecords = records;
                        subscriber.onNext(true);
                    }

                    @Override
                    public void onFail(int errorCode) {
                        // The read failure carries the box error, translated by
                        // getCommandErrorCode, as its sub code.
                        subscriber.onError(new DingException(
                                ProcessorErrorCode.ERRORCODE_SYNCRECORD_LOCALSYNCFAIL,
                                ProcessorErrorCode.getCommandErrorCode(errorCode))
                        );
                    }
                });
                service.invokeCommand(syncBoxRecordOrderCommand);
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Boolean, Observable<BaseResponse<List<ReminderRecord>>>>() {
                    @Override
                    public Observable<BaseResponse<List<ReminderRecord>>> call(Boolean sync) {
                        // Step 2 uploads the cached records, tagged with the box address by
                        // createRequest.
                        return getDingPlanApi().addMedRecord(createRequest(cacheRecords));
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<BaseResponse<List<ReminderRecord>>, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(final BaseResponse<List<ReminderRecord>> listBaseResponse) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                // Step 3 treats only code 0 as accepted. Any other code stops the
                                // chain before the clear command, so the records stay on the box.
                                if (listBaseResponse.getCode() == 0) {
                                    subscriber.onNext(true);
                                } else {
                                    subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_SYNCREOCRD_UPDATESERVICEDATA));
                                }
                            }
                        });
                    }
                })
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                // Step 4 clears the box. It is reached only after the server
                                // accepted the batch.
                                ClearBoxRecordOrderCommand clearBoxRecordOrderCommand = new ClearBoxRecordOrderCommand(new BaseCommand.CommandListener<String>() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(String s) {
                                        subscriber.onNext(true);
                                    }

                                    @Override
                                    public void onFail(int errorCode) {
                                        subscriber.onError(new DingException(
                                                ProcessorErrorCode.ERRORCODE_SYNCREOCRD_CLEARBOXRECORDSFAIL,
                                                ProcessorErrorCode.getCommandErrorCode(errorCode))
                                        );
                                    }
                                });
                                service.invokeCommand(clearBoxRecordOrderCommand);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A DingException keeps its main code, but onFail receives sub code 0. Any
                        // other error, such as one from the upload call, maps to
                        // ERRORCODE_RXJAVA_ERROR.
                        if (e instanceof DingException) {
                            listenerFail(((DingException) e).getErrorCode());
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_RXJAVA_ERROR);
                        }
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // This is reached only after the box has confirmed the clear. The records
                        // it no longer holds are kept in tab_record.
                        RecordDBController.getInstance(ctx).insertRecords(cacheRecords, info.getSimpleBoxAddress());
                        listenerSuccess();
                    }
                });
    }

    private void toastMsg(String msg) {
        DingToast.show(msg);
    }

    /**
     * Builds the upload body from the current box address as hwid and the given list, set as it
     * is.
     */
    public ReqAddMedRecord createRequest(List<ReminderRecord> list) {
        ReqAddMedRecord reqAddMedRecord = new ReqAddMedRecord();
        reqAddMedRecord.setHwid(info.getSimpleBoxAddress());
        reqAddMedRecord.setMrecords(list);
        return reqAddMedRecord;
    }

    /**
     * Gives one ReminderRecord per encoded string, in input order. An empty input gives an empty
     * list, and a null input throws a NullPointerException from the loop.
     */
    public List<ReminderRecord> decodeRecords(List<String> records) {
        List<ReminderRecord> list = new ArrayList<>();
        for (String encodeRecord : records) {
            ReminderRecord record = ReminderRecord.decode(encodeRecord);
            list.add(record);
        }
        return list;
    }

    /**
     * Overload that always reports sub code 0. It posts to the main looper, so onFail runs on the
     * main thread whichever thread raised the error.
     */
    void listenerFail(final int errorCode) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(errorCode, 0);
                }
            });
        }
    }

    /**
     * Used by the bind failure path in doSync to pass an explicit sub code; it posts to the main
     * thread like the other overload.
     */
    @Override
    public void listenerFail(final int errorCode, final int subCode) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(errorCode, subCode);
                }
            });
        }
    }

    /**
     * Posts onSuccess to the main looper; the caller reaches this only after the database insert
     * has returned.
     */
    @Override
    public void listenerSuccess() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }
}
