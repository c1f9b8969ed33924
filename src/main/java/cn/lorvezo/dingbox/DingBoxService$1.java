package cn.lorvezo.dingbox;

import cn.lorvezo.dingbox.processer.SyncRecordProcesser$SyncRecordListener;

/**
 * Sync results only reach log(), which does nothing with them.
 */
class DingBoxService$1 implements SyncRecordProcesser$SyncRecordListener {

    final DingBoxService service;

    DingBoxService$1(DingBoxService service) {
        this.service = service;
    }

    @Override
    public void onFinish() {
        service.log("SyncRecordProcesser-onSuccess");
    }

    @Override
    public void onError(int errorCode, int subcode) {
        service.log("SyncRecordProcesser-onFail" + errorCode + "--" + subcode);
    }
}
