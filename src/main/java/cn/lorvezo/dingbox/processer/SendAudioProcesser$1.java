package cn.lorvezo.dingbox.processer;

import cn.lorvezo.dingbox.BoxManager$LauchSDKListener;

class SendAudioProcesser$1 implements BoxManager$LauchSDKListener {
    SendAudioProcesser processer;

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess() {
        // processer must be set before this callback fires.
        processer.connectAndSend();
    }
}
