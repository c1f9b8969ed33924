/*
 * Resets a box's binding state, choosing from the stored BoxInfo status whether to succeed at
 * once, fail, or run a full unbind. The unbind path first asks the server for an unbind token.
 * Then, through DingBoxService commands, it connects to the box, enables notifications and sends
 * the unbind with that token. Last, it asks the server to clear the token. Each step is an Rx
 * Observable chained by flatMap, so a failure at any step ends in the single onError, and results
 * reach one ResetBoxStatusListener through listenerFail and listenerSuccess. Nothing runs until
 * start(), which first launches BoxManager when no box service is available yet.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;

import com.evrodor.boxble.order.command.ConnectCommand;
import com.evrodor.boxble.order.command.NotifyCommand;
import com.evrodor.boxble.order.command.UnBindDeviceCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.excptionbase.DingException;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.dingbox.net.DingBindApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqUnBindBox;
import com.evrodor.dingbox.dingbox.net.bean.ResBoxToken;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ResetBoxStatusProcessor extends BaseBoxProcessor {
    private static final String TAG = ResetBoxStatusProcessor.class.getSimpleName();
    /**
     * Created on first use by getDingBindApiApi and reused for both server calls, the token
     * request and the clear-token request.
     */
    DingBindApi dingBindApi;
    /**
     * Supplies the status read by resetBox, the full address used to connect and the short address
     * sent to the server; start() fills it from BoxManager only when it is null after a launch.
     */
    BoxInfo boxInfo;
    /**
     * May be null when the BoxManager service was not running at construction; start() then
     * launches it and reads it again before any command is sent.
     */
    DingBoxService service;
    /**
     * When null, every success and failure is dropped silently, including the disconnect done in
     * listenerFail.
     */
    ResetBoxStatusListener listener;

    /**
     * Reads the service as it is at this moment, which may be null; with this form a listener must
     * be set through setListener before start(), or no result is seen.
     */
    public ResetBoxStatusProcessor(Context ctx,BoxInfo boxInfo) {
        super(ctx);
        this.boxInfo = boxInfo;
        this.service = BoxManager.getInstance(ctx).getBoxService();
    }

    /**
     * Same as the two-argument form, with the listener set at once.
     */
    public ResetBoxStatusProcessor(Context ctx,BoxInfo boxInfo,ResetBoxStatusListener listener) {
        super(ctx);
        this.boxInfo = boxInfo;
        this.service = BoxManager.getInstance(ctx).getBoxService();
        setListener(listener);
    }

    /**
     * Runs the full remote unbind across threads: the token request on io, the filter and the
     * final result handling on the main thread, box commands subscribed on the main thread and the
     * clear-token request on io. Example: a reply of code 3 with no data passes the filter, the
     * box is unbound with an empty ResBoxToken, and the server step sends that token's value; a
     * clear reply of code 3 then reports NOTOKEN. The chain is stored in the inherited
     * subscription field.
     */
    private void clearRemoteStatus(){
        subscription =  getDingBindApiApi().getRemoteUnbindBoxToken(boxInfo.getSimpleBoxAddress())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<BaseResponse<ResBoxToken>, Boolean>() {
                    // Runs on the main thread because observeOn comes before it, so the
                    // listenerFail calls made here come from that thread.
                    @Override
                    public Boolean call(BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {
                        // Only code 0 with non-null data, or code 3, is passed on. Other known
                        // codes report a failure here and drop the item, and the empty onCompleted
                        // keeps that from reporting twice. Code 806, any unlisted code and a
                        // rejected code 0 report 505.
                        if (resBoxTokenBaseResponse != null) {
                            if (resBoxTokenBaseResponse.getCode() == 0) {
                                if (resBoxTokenBaseResponse.getData() != null){
                                    return true;
                                }
                                listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_NORESPONSE);
                            } else if (resBoxTokenBaseResponse.getCode() == 3){
                                return true;
                            } else if (resBoxTokenBaseResponse.getCode() == 1){
                                listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_NOBINDRECORD);
                            } else if (resBoxTokenBaseResponse.getCode() == 2){
                                listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_HASBINDED);
                            } else {
                                listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_NORESPONSE);
                            }
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_NORESPONSE);
                        }
                        return false;
                    }
                })
                .compose(new Observable.Transformer<BaseResponse<ResBoxToken>, ResBoxToken>() {
                    @Override
                    public Observable<ResBoxToken> call(Observable<BaseResponse<ResBoxToken>> baseResponseObservable) {
                        return baseResponseObservable.flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<ResBoxToken>>() {
                            @Override
                            public Observable<ResBoxToken> call(BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {
                                // Connects, enables notifications and unbinds on the box, then
                                // emits the same token for the server step. Commands are invoked
                                // on the main thread. Code 3 carries no token, and the box is
                                // unbound anyway, with an empty one.
                                ResBoxToken token = resBoxTokenBaseResponse.getData();
                                return getLocalUnBindObservale(token != null ? token : new ResBoxToken())
                                        .subscribeOn(AndroidSchedulers.mainThread());
                            }
                        });
                    }
                })
                .compose(new Observable.Transformer<ResBoxToken, BaseResponse>() {
                    @Override
                    public Observable<BaseResponse> call(Observable<ResBoxToken> resBoxTokenObservable) {
                        // Each token coming out of the local unbind step starts exactly one
                        // clear-token request.
                        return resBoxTokenObservable.flatMap(new Func1<ResBoxToken, Observable<BaseResponse>>() {
                            @Override
                            public Observable<BaseResponse> call(ResBoxToken resBoxToken) {
                                // The server request identifies the box by getSimpleBoxAddress,
                                // while the connect step uses getBoxAddress.
                                ReqUnBindBox reqUnBindBox = new ReqUnBindBox();
                                reqUnBindBox.setHwid(boxInfo.getSimpleBoxAddress());
                                reqUnBindBox.setMboxToken(resBoxToken.getMboxToken());
                                return getDingBindApiApi()
                                        .clearBoxToken(reqUnBindBox)
                                        .subscribeOn(Schedulers.io());
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Box command failures arrive as DingException carrying NOCONNECT,
                        // NOTIFYFAIL or LOCALUNBINDFAIL, with the command code mapped by
                        // getCommandErrorCode; any other error, such as a failed network call,
                        // reports UNKNOW with sub-code 0.
                        if (e instanceof DingException){
                            listenerFail(((DingException) e).getErrorCode(),((DingException) e).getSubErrorCode());
                        } else{
                            listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_UNKNOW);
                        }
                    }

                    @Override
                    public void onNext(BaseResponse baseResponse) {
                        // Maps the clear-token result. An unlisted code reports 505.
                        if (baseResponse != null) {
                            // Only 0 counts as success; codes 801 and 2 both map to UNKNOW, and 3
                            // means the server held no token to clear.
                            if (baseResponse.getCode() == 0){
                                listenerSuccess();
                            }else if (baseResponse.getCode() == 801){
                                listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_UNKNOW);
                            } else if (baseResponse.getCode() == 1){
                                listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_NOBINDRECORD);
                            } else if (baseResponse.getCode() == 2){
                                listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_UNKNOW);
                            } else if (baseResponse.getCode() == 3){
                                listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_NOTOKEN);
                            } else {
                                listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_NORESPONSE);
                            }
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_NORESPONSE);
                        }
                    }
                });

    }

    /**
     * Connects to the box by its full address and name, then sends NotifyCommand and emits the
     * notify result. Both commands are invoked through service on the main thread. Neither inner
     * Observable calls onCompleted, so the stream ends only by an error or by unsubscribing. A
     * command failure becomes a DingException whose sub-code comes from
     * ProcessorErrorCode.getCommandErrorCode.
     */
    private Observable<Boolean> getConnectObservable(final BoxInfo info){
        return Observable.create(new Observable.OnSubscribe<BoxInfo>() {
            @Override
            public void call(final Subscriber<? super BoxInfo> subscriber) {
                final String mac = info.getBoxAddress();
                String name = info.getBoxName();
                ConnectCommand command = new ConnectCommand(mac,name, new BaseCommand.CommandListener<String>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFail(int errorCode) {
                        subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_NOCONNECT, ProcessorErrorCode.getCommandErrorCode(errorCode)));
                    }

                    @Override
                    public void onSuccess(String s) {
                        // Emitting the box is what starts the notify step, so notify is sent only
                        // after the connection succeeded.
                        subscriber.onNext(info);
                    }
                });
                service.invokeCommand(command);
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<BoxInfo, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(BoxInfo boxInfo) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(final Subscriber<? super Boolean> subscriber) {
                                NotifyCommand notifiCommand = new NotifyCommand(new BaseCommand.CommandListener<Boolean>() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onFail(int errorCode) {
                                        subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_NOTIFYFAIL, ProcessorErrorCode.getCommandErrorCode(errorCode)));
                                    }

                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        subscriber.onNext(aBoolean);
                                    }
                                });
                                service.invokeCommand(notifiCommand);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                });
    }

    /**
     * Builds the Retrofit API once from AuthRetrofitFactory and keeps it in dingBindApi for later
     * calls.
     */
    private DingBindApi getDingBindApiApi(){
        if (dingBindApi == null){
            dingBindApi = new AuthRetrofitFactory(ctx).create().create(DingBindApi.class);
        }
        return dingBindApi;
    }

    /**
     * Waits for connect and notify, then sends UnBindDeviceCommand with the token's mbox token.
     * The notify Boolean is not inspected, so any notify success moves on to the unbind.
     */
    private Observable<ResBoxToken> getLocalUnBindObservale (final ResBoxToken token){
        return getConnectObservable(boxInfo)
                .flatMap(new Func1<Boolean, Observable<ResBoxToken>>() {
                    @Override
                    public Observable<ResBoxToken> call(Boolean aBoolean) {
                        return Observable.create(new Observable.OnSubscribe<ResBoxToken>() {
                            @Override
                            public void call(final Subscriber<? super ResBoxToken> subscriber) {
                                UnBindDeviceCommand unBindCommand = new UnBindDeviceCommand(token.getMboxToken(), new BaseCommand.CommandListener<Boolean>() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onFail(int errorCode) {
                                        subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_LOCALUNBINDFAIL, ProcessorErrorCode.getCommandErrorCode(errorCode)));
                                    }

                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        // Emits the token first, which starts the clear-token
                                        // request on io, and then disconnects from the box.
                                        subscriber.onNext(token);
                                        service.disConnect();
                                    }
                                });
                                service.invokeCommand(unBindCommand);
                            }
                        });
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Chooses by the stored status: 2 is reported as success with no server or box work, 3 runs
     * clearRemoteStatus, 1 fails with HASBINDED and any other value fails with UNKNOW.
     */
    private void resetBox(){
        if (boxInfo.getStatus() == 2){
            listenerSuccess();
        }else if (boxInfo.getStatus() == 3){
            clearRemoteStatus();
        }else if (boxInfo.getStatus() == 1){
            listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_HASBINDED);
        }else {
            listenerFail(ProcessorErrorCode.ERRORCODE_RESETBOXSTATUS_UNKNOW);
        }
    }


    /**
     * Uses sub-code 0 for failures detected by this class rather than reported by a box command.
     */
    void listenerFail(final int errorCode){
        listenerFail(errorCode,0);
    }

    /**
     * With a BaseActivity context, onFail and a disconnect of the current box service are posted
     * to its UI thread. With any other context, onFail runs on the calling thread and no
     * disconnect happens. Without a listener nothing is done, not even the disconnect.
     */
    @Override
    public void listenerFail(final int errorCode, final int subErrorCode) {
        if (listener != null){
            if (ctx instanceof BaseActivity) {
                ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(errorCode, subErrorCode);
                        BoxManager.getInstance(ctx).getBoxService().disConnect();

                    }
                });
            }else {
                listener.onFail(errorCode, subErrorCode);
            }
        }
    }

    @Override
    public void listenerSuccess() {
        if (listener != null){
            listener.onSuccess(boxInfo);
        }
    }

    public void setListener(ResetBoxStatusListener listener) {
        this.listener = listener;
    }

    /**
     * When no service was available at construction, launches BoxManager and re-reads the service
     * before resetBox; otherwise resets at once with the current service and box.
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
                    // When the service was missing, the box chosen by BoxManager is used only when
                    // no box was passed to the constructor.
                    if (boxInfo == null) {
                        boxInfo = BoxManager.getInstance(ctx).getCurBoxInfo();
                    }
                    service = BoxManager.getInstance(ctx).getBoxService();
                    resetBox();
                }
            });
        }else {
            resetBox();
        }
    }

    /**
     * This processor calls onFail and onSuccess; it never calls onStart.
     */
    public interface ResetBoxStatusListener{
        void onStart();

        void onFail(int errorCode,int subErrorCode);

        void onSuccess(BoxInfo boxInfo);
    }
}
