package cn.lorvezo.mydoctor.base.task;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;

import rx.Subscriber;

/**
 * 处理网络错误的Subscriber
 */
public abstract class NetErrorSubscriber<T extends BaseResponse> extends Subscriber<T> {
}
