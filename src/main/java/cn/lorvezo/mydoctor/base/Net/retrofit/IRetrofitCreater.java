/*
 * Marker interface with no methods, implemented by AbstractRetrofitFactory.
 */
package cn.lorvezo.mydoctor.base.Net.retrofit;

public interface IRetrofitCreater{
}
