package cn.lorvezo.dingbox.processer;

public interface UnBindBoxProcesser$UnBindBoxListener {
    void onUnBindSuccess();

    /**
     * The second argument receives the error sub-code, or 0 when there is none.
     */
    void onUnBindError(int errorCode, int timeout);
}
