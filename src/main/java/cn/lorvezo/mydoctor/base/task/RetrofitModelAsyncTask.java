package cn.lorvezo.mydoctor.base.task;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;

import retrofit2.Response;

/**
 * 基于Retrofit的异步任务基类
 */
public abstract class RetrofitModelAsyncTask<D extends BaseResponse> extends AbstractModelAsyncTask<Void, Response<D>> {

}
