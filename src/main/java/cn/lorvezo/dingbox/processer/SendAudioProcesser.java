/*
 * Uploads a list of audio clips to the connected box one at a time and reports each stage to a
 * SendAudioListener on the UI thread. connectAndSend binds the active device if no connection is
 * up or in progress, then convertAndSend converts the clips, announces a large data transfer and
 * starts the chain. sendNext takes the head of the shared audios queue and calls sendAudio, which
 * clears that clip's slot, writes the file and calls sendNext again on success, so clips go out
 * strictly in order. The chain stops at the first error, reported as a code plus a mapped
 * sub-code.
 */
package cn.lorvezo.dingbox.processer;

import android.content.Context;

import cn.lorvezo.boxble.order.command.ClearAudioOrderCommand;
import cn.lorvezo.boxble.order.command.LargeDataNotifyCommand;
import cn.lorvezo.boxble.order.command.SendAudioFileCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.DingBoxService;
import cn.lorvezo.dingbox.common.error.DingException;
import cn.lorvezo.dingbox.common.voice.AdpcmConverter;
import cn.lorvezo.dingbox.data.bean.BoxAudio;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.processer.base.Processer;
import cn.lorvezo.dingbox.ui.base.BaseActivity;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * Error codes used here: 102 for a failed bind, 901 for the large data notice, 902 for clearing a
 * slot, 903 for writing a file and 904 for a failure during conversion that is not a
 * DingException.
 */
public class SendAudioProcesser extends Processer {

    /**
     * Pending clips, used as a queue. convertAndSend replaces it with the converted list, and
     * sendNext removes one clip per send until it is empty.
     */
    List<BoxAudio> audios;
    DingBoxService service;
    SendAudioListener listener;
    /**
     * Clip count taken at construction and never updated, so it stays the same if conversion
     * returns a list of another size.
     */
    int total;
    private BoxInfo boxInfo;

    public SendAudioProcesser(Context context, List<BoxAudio> audios, SendAudioListener listener) {
        super(context);
        this.audios = audios;
        this.service = BoxManager.getInstance(context).getService();
        this.boxInfo = BoxManager.getInstance(context).getBoxInfo();
        this.listener = listener;
        total = audios.size();
    }

    /**
     * A service that is still connecting is treated like a connected one and goes straight to
     * conversion without waiting. A bind error's type and response are dropped and reported only
     * as code 102.
     */
    public void connectAndSend() {
        if (!service.isConnected() && !service.isConnecting()) {
            BindActiveDeviceProcesser bindProcesser = new BindActiveDeviceProcesser(context, boxInfo);
            bindProcesser.setListener(new BindActiveDeviceProcesser.BindActiveListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(int type, int response) {
                    notifyError(102);
                }

                @Override
                public void onSuccess() {
                    convertAndSend();
                }
            });
            bindProcesser.start();
        } else {
            convertAndSend();
        }
    }

    /**
     * Like the other notify helpers except notifyFinished, this drops the event when the context
     * is not a BaseActivity.
     */
    void notifyProgress(final int progress) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(total, progress);
                    }
                }
            });
        }
    }

    public void notifyFailure(final int error, final int subCode) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailure(error, subCode);
                    }
                }
            });
        }
    }

    /**
     * The nm argument is not read below. The clip is passed in already removed from the queue.
     */
    public void sendAudio(final BoxAudio audio, int nm) {
        //先清除音频，再写入
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                // The command reports completion and success separately: onComplete tells the
                // listener the slot was cleared, and onSuccess passes the boolean result on to the
                // write step.
                service.execute(new ClearAudioOrderCommand(audio.getAudioId(), new BaseCommand.CommandListener() {
                    @Override
                    public void onComplete() {
                        notifyCleared();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        emitResult((Boolean) result);
                    }

                    void emitResult(Boolean result) {
                        subscriber.onNext(result);
                    }

                    @Override
                    public void onError(int errorCode) {
                        subscriber.onError(new DingException(902, ProcesserErrorCode.mapErrorCode(errorCode)));
                    }
                }));
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    // The boolean from the clear step is not checked, so the file is written
                    // whether the clear returned true or false.
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(final Subscriber<? super Boolean> subscriber) {
                                service.execute(new SendAudioFileCommand(audio.getFilePath(), audio.getAudioId(), new SendAudioFileCommand.SendAudioFileListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onPacketCount(int count) {

                                    }

                                    @Override
                                    public void onComplete() {
                                    }

                                    @Override
                                    public void onProgress(int progress) {
                                        // Progress values come straight from the command and are
                                        // passed to the listener together with the fixed total.
                                        notifyProgress(progress);
                                    }

                                    @Override
                                    public void onSuccess(Object result) {
                                        // Each emitted true goes to onNext below, which starts the
                                        // next clip. This is how the sequence moves forward.
                                        subscriber.onNext(true);
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        subscriber.onError(new DingException(903, ProcesserErrorCode.mapErrorCode(errorCode)));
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
                // Errors that are not DingException end the chain without telling the listener.
                if (e instanceof DingException) {
                    notifyFailure(((DingException) e).getCode(), ((DingException) e).getSubCode());
                }
            }

            @Override
            public void onNext(Boolean aBoolean) {
                sendNext();
            }
        });

    }

    /**
     * convert(audios) produces the converted list. The large data notice is sent only after
     * conversion succeeds, and its result is observed on the main thread before sending starts.
     */
    public void convertAndSend() {
        new AdpcmConverter().convert(audios).flatMap(new Func1<List<BoxAudio>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(List<BoxAudio> boxAudios) {
                // The converted list replaces the queue, so later sends read converted file paths.
                audios = boxAudios;
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber<? super Boolean> subscriber) {
                        service.execute(new LargeDataNotifyCommand(new BaseCommand.CommandListener() {
                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onSuccess(Object result) {
                                emitResult((Boolean) result);
                            }

                            void emitResult(Boolean result) {
                                subscriber.onNext(result);
                            }

                            @Override
                            public void onError(int errorCode) {
                                subscriber.onError(new DingException(901, ProcesserErrorCode.mapErrorCode(errorCode)));
                            }
                        }));
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof DingException) {
                    notifyFailure(((DingException) e).getCode(), ((DingException) e).getSubCode());
                } else {
                    // Any other throwable here, such as one from the converter, is reported as 904
                    // with sub-code 0.
                    notifyError(904);
                }
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // A false result from the notify command stops here and is reported as 901.
                if (aBoolean) {
                    sendNext();
                } else {
                    notifyError(901);
                }
            }
        });
    }

    void notifyError(final int error) {
        notifyFailure(error, 0);
    }

    /**
     * nm is the zero-based position of the clip about to be sent. For example, with total 3 and 2
     * clips left, nm is 1. An empty queue, including an empty starting list, goes straight to
     * onFinished.
     */
    public void sendNext() {
        if (audios.isEmpty()) {
            notifyFinished();
        } else {
            int nm = total - audios.size();
            notifyStart();
            // remove(0) shrinks the shared queue before the send starts, so the next call to
            // sendNext sees one clip fewer.
            this.sendAudio(audios.remove(0), nm);
        }
    }

    void notifyCleared() {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCleared();
                    }
                }
            });
        }
    }

    void notifyStart() {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // The count is read when the runnable runs, not when notifyStart is
                        // called.
                        listener.onStart(audios.size());
                    }
                }
            });
        }
    }

    /**
     * Unlike the other notify helpers, this calls the listener on the current thread when the
     * context is not a BaseActivity, so onFinished is still delivered.
     */
    public void notifyFinished() {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * Starts the upload once the SDK reports a successful launch. The processer field has to be
     * assigned before onSuccess fires.
     */
    static class SendOnLaunchListener implements BoxManager.LauchSDKListener {
        SendAudioProcesser processer;

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess() {
            processer.connectAndSend();
        }
    }

    /**
     * All callbacks made through the notify helpers arrive on the UI thread when the context is a
     * BaseActivity. onFailure receives one of the codes above and a sub-code from
     * ProcesserErrorCode, or 0.
     */
    public interface SendAudioListener {
        void onCleared();

        void onStart(int count);

        void onProgress(int total, int order);

        void onFinished();

        void onFailure(int type, int subCode);
    }
}
