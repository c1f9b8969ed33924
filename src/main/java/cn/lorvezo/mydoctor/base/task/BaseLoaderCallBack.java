/*
 * LoaderCallbacks base that sorts a finished Retrofit response into three paths: a successful body
 * goes to loadData, any other HTTP code goes to onLoadFailed, and a null response from an
 * AbstractModelLoader is turned into its recorded exception. loadData shows any server message as
 * a toast, passes the response code to AuthUtils, then calls onLoadData. onFinally runs after
 * every outcome, and subclasses supply onLoadData and onFinally.
 */
package cn.lorvezo.mydoctor.base.task;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.NetworkUtils;
import cn.lorvezo.mydoctor.common.utils.AuthUtils;
import cn.lorvezo.mydoctor.common.widgets.LorvezoToast;

import retrofit2.Response;

/**
 * 加载器基类,利用泛型定义了加载的Data类型
 */
public abstract class BaseLoaderCallBack<D extends BaseResponse>
        implements LoaderManager.LoaderCallbacks<Response<D>> {

    private Context context;//上下文Ativity实例

    public BaseLoaderCallBack(Context context){
        this.context = context;
    }
    /**
     * 加载器调用回调
     *
     * @param loader
     * @param response
     */
    @Override
    public void onLoadFinished(Loader<Response<D>> loader, Response<D> response) {

        if (response != null) {
            if (response.isSuccessful()) {//判断http请求的响应码
                loadData(response.body());
            } else {
                onLoadFailed(response.code());
            }
        } else if (loader instanceof AbstractModelLoader) {
            Exception exception = ((AbstractModelLoader) loader).getException();
            if(exception != null){
                onException(exception);
            }
        }

        onFinally();
    }

    public void loadData(D data) {
        // A null body skips the toast, the auth check and onLoadData.
        if (data != null) {
            //获取错误消息
            if (!TextUtils.isEmpty(data.getMsg())) {
                LorvezoToast.getInstance(context.getApplicationContext()).
                        showMessage(data.getMsg());
            }

            //检验登录
            AuthUtils.handleAuthError(context, data.getCode());

            onLoadData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<D>> loader) {

    }

    public void onException(Exception exception){
        NetworkUtils.handleError(context, exception);

    }
    //加载成功回调
    public abstract void onLoadData(D response);

    //加载完调用的
    public abstract void onFinally();

    //加载失败回调
    public void onLoadFailed(int responseCode) {
        NetworkUtils.handleHttpError(responseCode, context);
    }
}
