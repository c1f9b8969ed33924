package cn.lorvezo.dingbox.processer;

/**
 * Callbacks arrive on the UI thread when the context is a BaseActivity.
 */
public interface SendAudioProcesser$SendAudioListener {
    void onCleared();

    void onStart(int count);

    void onProgress(int total, int order);

    void onFinished();

    /**
     * type is 901, 902, 903 or 102, and subCode is the mapped device code.
     */
    void onFailure(int type, int subCode);
}
