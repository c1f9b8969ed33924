/*
 * Sends a queue of audio clips to the current box one at a time and reports progress to a
 * SendAudioListener. start() makes sure the box service exists. doSend() then either uses a live
 * or pending connection or first runs BindActiveDeviceProcessor. sendAudios() converts the clips
 * with AdpcmConverter and sends LargeDataNotifyCommand, and a true reply calls sendNext().
 * sendNext() takes the head of boxAudios and runs clearAndSendByID, which issues a
 * ClearAudioOrderCommand and then a SendAudioFileCommand; that command's success calls sendNext()
 * again until the list is empty. The shrinking boxAudios list and the fixed subCount are the
 * shared state that drives the loop and the progress numbers.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;

import com.evrodor.boxble.order.command.ClearAudioOrderCommand;
import com.evrodor.boxble.order.command.LargeDataNotifyCommand;
import com.evrodor.boxble.order.command.SendAudioFileCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.excptionbase.DingException;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.util.voice.AdpcmConverter;
import com.evrodor.dingbox.util.voice.BoxAudio;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class SendAudioProcessor extends BaseBoxProcessor {
    /**
     * Queue consumed from the front by sendNext; sendAudios replaces it with the converted list.
     */
    private List<BoxAudio> boxAudios;
    /**
     * Clip count fixed at construction; used as the total in sub-progress and to derive each
     * clip's position.
     */
    private int subCount;
    /**
     * May be null at construction; start() fetches it again after launching BoxManager.
     */
    private DingBoxService service;
    /**
     * Box that is rebound when doSend finds no connection; start() refreshes it when the service
     * had to be launched.
     */
    private BoxInfo info;
    private SendAudioListener listener;


    /**
     * boxAudios must be non-null, since its size is read here.
     */
    public SendAudioProcessor(Context ctx, List<BoxAudio> boxAudios,SendAudioListener listener) {
        super(ctx);
        this.boxAudios = boxAudios;
        this.service = BoxManager.getInstance(ctx).getBoxService();
        this.info = BoxManager.getInstance(ctx).getCurBoxInfo();
        this.listener = listener;
        subCount = boxAudios.size();
    }

    /**
     * Clears the box's slot for the clip's index, then sends the file at its local path to that
     * same index; the send command's progress goes to listenerSubProgress. The clear result
     * Boolean is not inspected, so any clear success moves on to the send. Only DingException
     * errors produce an onFail, and both command failures here are emitted as DingException.
     */
    public void clearAndSendByID(final BoxAudio boxAudio,final int subIndex) {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                service.invokeCommand(new ClearAudioOrderCommand(boxAudio.getIndex(),
                        new BaseCommand.CommandListener<Boolean>() {
                            @Override
                            public void onStart() {
                                // Fires each time a clip's clear command reports its start, so
                                // listener.onStart can arrive several times in one run.
                                listenerStart();
                            }

                            @Override
                            public void onFail(int errorCode) {
                                subscriber.onError(
                                        new DingException(ProcessorErrorCode.ERRORCODE_SENDAUDIO_CLEARAUDIOFAIL,
                                                ProcessorErrorCode.getCommandErrorCode(errorCode)));
                            }

                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                subscriber.onNext(aBoolean);
                            }
                        }));
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {

                            @Override
                            public void call(final Subscriber<? super Boolean> subscriber) {
                                service.invokeCommand(new SendAudioFileCommand(boxAudio.getLocalPath(),boxAudio.getIndex(),new SendAudioFileCommand.SendAudioFileListener() {
                                    @Override
                                    public void onTransfromStart() {

                                    }

                                    @Override
                                    public void onTransfromEnd(int i) {

                                    }

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSendProgress(int processCount) {
                                        listenerSubProgress(processCount);
                                    }

                                    @Override
                                    public void onFail(int errorCode) {
                                        subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_SENDAUDIO_SENDFAIL,ProcessorErrorCode.getCommandErrorCode(errorCode)));
                                    }

                                    @Override
                                    public void onSuccess(Object data) {
                                        subscriber.onNext(true);
                                    }
                                }));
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
                      if (e instanceof DingException){
                          listenerFail(((DingException) e).getErrorCode(),((DingException) e).getSubErrorCode());
                      }
                  }

                  @Override
                  public void onNext(Boolean aBoolean) {
                      // Pulls the next clip, so the loop continues through sendNext until the
                      // queue is empty.
                      sendNext();
                  }
              });
    }

    /**
     * A connection still in progress counts as usable, so sending starts without waiting for it.
     * Otherwise the stored box is rebound through BindActiveDeviceProcessor. If that fails, the
     * failure is reported as code 102 with sub-code 0, and the bind processor's own codes are
     * dropped.
     */
    public void doSend(){
        if (service.isConnectted() || service.isConnectting()){
            sendAudios();
        }else {
            BindActiveDeviceProcessor bindActiveDeviceProcessor = new BindActiveDeviceProcessor(ctx,info);
            bindActiveDeviceProcessor.setListener(new BindActiveDeviceProcessor.BindActiveListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFail(int errorCode, int subErrorCode) {
                    listenerFail(102);
                }

                @Override
                public void onSuccess() {
                    sendAudios();
                }
            });
            bindActiveDeviceProcessor.start();
        }

    }

    void listenerFail(final int errorCode) {
        listenerFail(errorCode,0);
    }

    /**
     * Posts onFail to the UI thread only when ctx is a BaseActivity; with any other context the
     * failure is not reported at all.
     */
    @Override
    public void listenerFail(final int errorCode, final int subErrorCode) {
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onFail(errorCode,subErrorCode);
                    }
                }
            });
        }
    }

    /**
     * Reports boxAudios.size() as read when the runnable runs, which is the number of clips still
     * queued, not a count of clips done.
     */
    void listenerProgress(){
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onProgress(boxAudios.size());
                    }
                }
            });
        }
    }

    /**
     * Follows the same rule as listenerFail: with a context that is not a BaseActivity, no call is
     * made.
     */
    void listenerStart(){
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onStart();
                    }
                }
            });
        }
    }

    /**
     * Passes subCount as the total along with the send command's own progress value, unchanged.
     */
    void listenerSubProgress(final int subProcessCount){
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onSubProgress(subCount,subProcessCount);
                    }
                }
            });
        }
    }

    @Override
    public void listenerSuccess() {
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onSuccess();
                    }
                }
            });
        }else {
            if (listener != null){
                listener.onSuccess();
            }
        }
    }

    /**
     * The converted list replaces boxAudios before the notify command is sent, so the loop sends
     * converted clips. The notify result is observed on the main thread, so the first sendNext
     * runs there. Example: three clips convert, the notify command replies true, and sendNext
     * starts the clip at position 0.
     */
    public void sendAudios() {
        subscription = new AdpcmConverter().convertPcm2Adpcm(boxAudios)
                .flatMap(new Func1<List<BoxAudio>, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(List<BoxAudio> boxAudios) {
                        SendAudioProcessor.this.boxAudios = boxAudios;
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(final Subscriber<? super Boolean> subscriber) {
                                service.invokeCommand(new LargeDataNotifyCommand(new BaseCommand.CommandListener<Boolean>() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onFail(int errorCode) {
                                        subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_SENDAUDIO_NOTIFYFAIL, ProcessorErrorCode.getCommandErrorCode(errorCode)));
                                    }

                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        subscriber.onNext(aBoolean);
                                    }
                                }));
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof DingException) {
                            listenerFail(((DingException) e).getErrorCode(), ((DingException) e).getSubErrorCode());
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_SENDAUDIO_UNKNOW);
                        }
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // A false reply from LargeDataNotifyCommand starts no clip and reports
                        // failure 901.
                        if (aBoolean)
                            sendNext();
                        else
                            listenerFail(ProcessorErrorCode.ERRORCODE_SENDAUDIO_NOTIFYFAIL);
                    }
                });
    }

    /**
     * Example with subCount 3: the first call sees 3 clips queued and gives index 0, the next sees
     * 2 and gives 1, and the next sees 1 and gives 2; the fourth call finds the list empty and
     * reports success. An empty list at start succeeds right after the notify command, with no
     * clip sent.
     */
    public void sendNext(){
        if (boxAudios.isEmpty()){
            listenerSuccess();
        }else {
            int index = subCount - boxAudios.size();
            listenerProgress();
            clearAndSendByID(boxAudios.remove(0),index);
        }
    }


    /**
     * After launching BoxManager, re-reads both info and service from it before doSend; with a
     * service already present, doSend runs at once.
     */
    @Override
    public void start() {
        if (service == null){
            BoxManager.getInstance(ctx).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onStartComplete() {
                    info = BoxManager.getInstance(ctx).getCurBoxInfo();
                    service = BoxManager.getInstance(ctx).getBoxService();
                    doSend();
                }
            });
        }else {
            doSend();
        }
    }

    /**
     * onProgress gets the queued count from listenerProgress; onSubProgress gets the total clip
     * count and the current clip's send progress.
     */
    public interface SendAudioListener{
        void onStart();

        void onProgress(int count);

        void onSubProgress(int subCount,int subProgressCount);

        void onFail(int errorCode,int subErrorCode);

        void onSuccess();

    }
}
