package cn.lorvezo.dingbox;

/**
 * onBinding fires before binding starts. onConnected fires once the service is set.
 */
public interface BoxManager$LauchSDKListener {

    void onBinding();

    void onConnected();
}
