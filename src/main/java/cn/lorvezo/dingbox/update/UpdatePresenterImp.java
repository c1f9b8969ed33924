package cn.lorvezo.dingbox.update;

/**
 * Declares no methods, and its type parameter T is not used inside it.
 */
public interface UpdatePresenterImp<T> {

}
