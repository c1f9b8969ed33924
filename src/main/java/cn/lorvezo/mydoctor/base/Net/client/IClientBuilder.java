package cn.lorvezo.mydoctor.base.Net.client;

/**
 * 创建client builder
 *
 * */
public interface IClientBuilder<T>{
}
