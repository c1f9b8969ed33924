/*
 * Abstract Retrofit Callback bound to BaseResponse bodies; it implements no methods itself.
 */
package cn.lorvezo.mydoctor.base.task;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;

import retrofit2.Callback;

public abstract class RetrofitCallback<D extends BaseResponse> implements Callback<D> {
}
