/*
 * Resets a box's status by reading its numeric status and either reporting success at once,
 * reporting an error code, or running an unbind chain. The chain fetches a token from the server,
 * connects to the box, enables notifications, sends the unbind command with that token, then asks
 * the server to unbind, turning each server reply or DingException into a listener callback. Every
 * command goes through the shared boxService, which is set in the constructor or after the SDK
 * launches in init. Call setListener before init, because init may dispatch at once and results
 * are dropped while no listener is set.
 */
package cn.lorvezo.dingbox.processer;

import android.content.Context;

import cn.lorvezo.boxble.order.command.ConnectCommand;
import cn.lorvezo.boxble.order.command.NotifyCommand;
import cn.lorvezo.boxble.order.command.UnBindDeviceCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.DingBoxService;
import cn.lorvezo.dingbox.common.error.DingException;
import cn.lorvezo.dingbox.data.api.DingBindApi;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.request.ReqUnBindBox;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResBoxToken;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.base.Processer;
import cn.lorvezo.dingbox.ui.base.BaseActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ResetBoxStatusProcesser extends Processer {


    /**
     * Receives every result; when null, notifySuccess and notifyResult do nothing.
     */
    ResetBoxStatusListener listener;

    BoxInfo boxInfo;

    /**
     * Executes all box commands; it may still be null after construction, in which case init
     * launches the SDK and fills it in.
     */
    DingBoxService boxService;

    private static final String TAG = ResetBoxStatusProcesser.class.getSimpleName();
    /**
     * Created by getBindApi on first use and reused for both the token fetch and the server
     * unbind.
     */
    DingBindApi bindApi;

    /**
     * onSuccess is called without a thread switch, while onFailure is posted to the UI thread when
     * the context is a BaseActivity.
     */
    public interface ResetBoxStatusListener {

        void onFailure(int code, int subcode);

        void onSuccess(BoxInfo box);

    }

    public ResetBoxStatusProcesser(Context context, BoxInfo boxinfo) {
        super(context);
        this.boxInfo = boxinfo;
        // This may return null if the SDK is not running yet; init checks for that before anything
        // runs.
        boxService = BoxManager.getInstance(context).getService();

    }

    /**
     * Emits once the box is connected and notifications are set up. Neither stage calls
     * onCompleted, so the stream only ends through an error.
     */
    private Observable<Boolean> connectBox(final BoxInfo info) {

        return Observable.create(new Observable.OnSubscribe<BoxInfo>() {

            @Override
            public void call(final Subscriber<? super BoxInfo> subscriber) {
                // The connect command is keyed by the box address and name from the given info.
                ConnectCommand command = new ConnectCommand(info.getBoxAddress(),
                        info.getBoxName(), new BaseCommand.CommandListener() {

                    public void handleConnected(String object) {

                        // Passes the box info on to the notify stage; the connect result string is
                        // only cast, not used, and a non-String result would throw at the cast.
                        subscriber.onNext(info);

                    }

                    /**
                     * The command executed without exception.
                     *
                     * @param object the result.
                     */
                    @Override
                    public void onSuccess(Object object) {
                        handleConnected((String) object);
                    }

                    /**
                     * The command executed with exception occured.
                     *
                     * @param errorCode the error reason see{@link cn.lorvezo.dingbox.processer.ProcesserErrorCode} .
                     */
                    @Override
                    public void onError(int errorCode) {

                        // 507 marks a failed connect; the subcode is the command's error code run
                        // through mapErrorCode.
                        subscriber.onError(new DingException(507, ProcesserErrorCode.mapErrorCode(errorCode)));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
                // Execution is asynchronous; the listener above later completes or fails the
                // subscriber.
                boxService.execute(command);
            }


        }).subscribeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<BoxInfo, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(BoxInfo boxInfo) {
                // Runs only after a successful connect, because flatMap subscribes to it once the
                // connect stage emits.
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber<? super Boolean> subscriber) {

                        NotifyCommand command = new NotifyCommand(new BaseCommand.CommandListener() {
                            public void handleNotify(Boolean object) {
                                // The Boolean from the notify command is passed on as is; the
                                // unbind stage does not inspect its value.
                                subscriber.onNext(object);

                            }

                            @Override
                            public void onSuccess(Object object) {
                                handleNotify((Boolean) object);

                            }

                            @Override
                            public void onError(int errorCode) {
                                // 508 marks failed notifications, again with the mapped subcode.
                                subscriber.onError(new DingException(508, ProcesserErrorCode.mapErrorCode(errorCode)));


                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                        boxService.execute(command);

                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        });


    }

    /**
     * Chains connect, then notify, then the unbind command, emitting the same token object it was
     * given so the server call can reuse it.
     */
    private Observable<ResBoxToken> unbindBox(final ResBoxToken token) {

        return connectBox(boxInfo).flatMap(new Func1<Boolean, Observable<ResBoxToken>>() {
            /**
             * Once the box is connected and notifications are enabled,
             * send the unbind command to the box.
             */
            @Override
            public Observable<ResBoxToken> call(Boolean aBoolean) {
                return Observable.create(new Observable.OnSubscribe<ResBoxToken>() {
                    @Override
                    public void call(final Subscriber<? super ResBoxToken> subscriber) {

                        // The token's mbox token is the only data sent to the box with the unbind
                        // command.
                        UnBindDeviceCommand command = new UnBindDeviceCommand(token.getMboxToken(), new BaseCommand.CommandListener() {

                            /**
                             * The command executed without exception.
                             *
                             * @param object the result.
                             */
                            public void handleUnbound(Boolean object) {
                                // Emits the token before reconnecting the service, so the server
                                // unbind is triggered even while connect() is still starting.
                                subscriber.onNext(token);
                                boxService.connect();
                            }

                            /**
                             * The command executed without exception.
                             *
                             * @param object the result.
                             */
                            @Override
                            public void onSuccess(Object object) {
                                handleUnbound((Boolean) object);


                            }

                            /**
                             * The command executed with exception occured.
                             *
                             * @param errorCode the error reason see{@link cn.lorvezo.dingbox.processer.ProcesserErrorCode} .
                             */
                            @Override
                            public void onError(int errorCode) {
                                // 506 marks a failed unbind command on the box.
                                subscriber.onError(new DingException(506, ProcesserErrorCode.mapErrorCode(errorCode)));


                            }

                            @Override
                            public void onComplete() {

                            }
                        });

                        boxService.execute(command);

                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());

    }

    /**
     * Dispatch on the box status.
     * An unbound box succeeds at once, a box waiting for unbinding starts
     * the unbind process, any other status reports an error.
     */

    final void dispatchStatus() {
        // Example: status 2 calls onSuccess at once, status 3 runs the unbind chain, status 1
        // reports 501, and any other value, such as 0 or 4, reports 502.
        if (boxInfo.getStatus() == 2) {
            notifySuccess();
            return;
        } else if (boxInfo.getStatus() == 3) {
            startUnbind();
            return;
        } else if (boxInfo.getStatus() == 1) {
            notifyCode(501);
            return;

        } else {
            notifyCode(502);
            return;
        }
    }


    /**
     * fetch mbox token, unbind the box with it and then
     * unbind the box on the server.
     */

    private void startUnbind() {

        // The box's compact address is the hardware id used in both server calls.
        getBindApi().fetchBoxToken(boxInfo.getCompactAddress())
                /*
                 * fetch BoxToken from server.
                 */
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<BaseResponse<ResBoxToken>, Boolean>() {

                    /**
                     * check Server response result.
                     * code 0 with data and code 3 continue the unbind process,
                     * codes 1 and 2 notify the listener.
                     * @param resBoxTokenBaseResponse server response.
                     */
                    @Override
                    public Boolean call(BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {
                        // Returns true only for code 0 with data, or for code 3. Code 0 with null
                        // data, 806 and any unlisted code return false and report 505.
                        if (resBoxTokenBaseResponse != null) {
                            if (resBoxTokenBaseResponse.getCode() == 0) {
                                if (resBoxTokenBaseResponse.getData() != null) {
                                    return true;
                                }
                                // Code 0 without data falls through to return false, so the chain
                                // stops here and the stream completes without reaching the unbind
                                // stages.
                                notifyCode(505);
                            } else if (resBoxTokenBaseResponse.getCode() == 3) {

                                // unbind the box anyway
                                return true;
                            } else if (resBoxTokenBaseResponse.getCode() == 1) {
                                notifyCode(503);
                            } else if (resBoxTokenBaseResponse.getCode() == 2) {
                                notifyCode(501);
                            } else {
                                // 806 and any unlisted code
                                notifyCode(505);
                            }
                        } else {
                            notifyCode(505);
                        }

                        // Any false here ends the chain silently after its code has been reported,
                        // since onCompleted below does nothing.
                        return false;
                    }
                }).flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<ResBoxToken>>() {
            @Override
            public Observable<ResBoxToken> call(BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {
                // Code 3 carries no token, and the box is unbound anyway, with an empty one.
                ResBoxToken token = resBoxTokenBaseResponse.getData();
                return unbindBox(token != null ? token : new ResBoxToken()).subscribeOn(AndroidSchedulers.mainThread());
            }
        }).flatMap(new Func1<ResBoxToken, Observable<BaseResponse>>() {
            @Override
            public Observable<BaseResponse> call(ResBoxToken resBoxToken) {
                // Builds the server unbind request from the same hardware id and the token used on
                // the box.
                ReqUnBindBox unBindBox = new ReqUnBindBox();
                unBindBox.setHwid(boxInfo.getCompactAddress());
                unBindBox.setMboxToken(resBoxToken.getMboxToken());
                // This network call is subscribed on the io scheduler, so handleResponse and
                // notifySuccess run on that thread, not the main thread.
                return getBindApi().unbindBox(unBindBox).subscribeOn(Schedulers.io());
            }
        }).subscribe(new Subscriber() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof DingException) {
                    // Only DingException reaches the listener, with its code and subcode. Any
                    // other error reports 502. The codes are 507 for a
                    // failed connect, 508 for failed notifications and 506 for a failed unbind
                    // command, each with the subcode from ProcesserErrorCode.mapErrorCode.
                    notifyResult(((DingException) e).getCode(), ((DingException) e).getSubCode());
                } else {
                    // Errors that are not DingException, such as a network failure in either
                    // server call, all collapse to 502 with subcode 0.
                    notifyCode(502);
                }
            }

            @Override
            public void onCompleted() {

            }

            // Server unbind result: 0 succeeds, 801 and 2 report 502, 1 reports 503, 3 reports 504
            // and a null response reports 505. Other codes report 505.
            void handleResponse(BaseResponse response) {

                if (response != null) {
                    if (response.getCode() == 0) {
                        // Example: token fetch code 0 with data, box unbind succeeds, then server
                        // code 0 reaches here and calls onSuccess with the original boxInfo.
                        notifySuccess();
                    } else if (response.getCode() == 801)
                        notifyCode(502);
                    else if (response.getCode() == 1) {
                        notifyCode(503);
                    } else if (response.getCode() == 2) {
                        notifyCode(502);
                    } else if (response.getCode() == 3) {
                        notifyCode(504);
                    } else {
                        notifyCode(505);
                    }

                } else {
                    notifyCode(505);
                }
            }

            @Override
            public void onNext(Object o) {

                handleResponse((BaseResponse) o);

            }
        });
    }

    /**
     * Lazily creates the bind API.
     *
     * @return the bind API
     */

    final DingBindApi getBindApi() {
        // Builds the API from an authenticated Retrofit instance only on first use; later calls
        // return the cached instance.
        if (bindApi == null) {
            bindApi = new AuthRetrofitFactory(context).createRetrofit().create(DingBindApi.class);
        }
        return bindApi;
    }

    /**
     * Entry point. It runs dispatchStatus either at once or, if no service exists yet, only after
     * the SDK reports it is ready.
     */
    public void init() {

        if (boxService == null) {
            // onStart is ignored; only onReady moves the flow forward.
            BoxManager.getInstance(context).launch(new BoxManager.LauchSDKListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onReady() {
                    // Reads the service again because the one cached in the constructor was null.
                    boxService = BoxManager.getInstance(context).getService();
                    dispatchStatus();
                }
            });
        } else {
            dispatchStatus();
        }


    }

    /**
     * Sends every plain error code with subcode 0 through the failure path.
     */
    void notifyCode(int code) {
        notifyResult(code, 0);
    }

    /**
     * Also reports the DingException code and subcode from the unbind chain, for example 507 with
     * a mapped subcode after a failed connect.
     */
    public void notifyResult(final int code, final int subCode) {
        if (listener != null) {
            // A BaseActivity context gets the callback on its UI thread followed by a service
            // reconnect; any other context gets the callback on the current thread with no
            // reconnect.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(code, subCode);
                        // Reconnects through BoxManager's service rather than the boxService
                        // field, after the listener has run.
                        BoxManager.getInstance(context).getService().connect();
                    }
                });
            } else {
                listener.onFailure(code, subCode);
            }
        }
    }

    /**
     * Must be set before init for results to be delivered.
     */
    public void setListener(ResetBoxStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike notifyResult, this neither switches threads nor reconnects the service.
     */
    public void notifySuccess() {
        if (listener != null) {
            listener.onSuccess(boxInfo);
        }
    }
}
