/*
 * RxJava subscriber for BaseResponse streams: each item first goes to AuthUtils with its code,
 * then to handleData unless the code is 901 or 902. finallyHandle runs on completion and, on
 * error, before the shared NetworkUtils handling.
 */
package cn.lorvezo.mydoctor.base.task;

import android.content.Context;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.NetworkUtils;
import cn.lorvezo.mydoctor.common.utils.AuthUtils;

import rx.Subscriber;

public abstract class BaseSubscriber<T> extends Subscriber<BaseResponse<T>>{
    private Context ctx;

    public BaseSubscriber(Context context){
        // Keeps only the application context, not the one passed in.
        ctx = context.getApplicationContext();
    }

    @Override
    public void onCompleted() {
        finallyHandle();
    }

    @Override
    public void onError(Throwable e) {
        finallyHandle();
        NetworkUtils.handleError(ctx,e);
    }

    @Override
    public void onNext(BaseResponse<T> response) {
        AuthUtils.handleAuthError( ctx, response.getCode() );
        if( response.getCode() != 901 && response.getCode() != 902 ) {
            handleData(response);
        }
    }

    public abstract void finallyHandle();

    public abstract void handleData(BaseResponse<T> data);
}
