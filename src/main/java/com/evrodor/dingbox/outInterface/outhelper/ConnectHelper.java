/*
 * Makes sure the default bound box has a running box service and an active connection before a
 * caller continues, and answers through exactly one ConnectCallBack method. startConnect checks
 * the database for a bound box first and starts the box service through BoxManager if it is
 * missing. It then connects with BindActiveDeviceProcessor unless the service already reports a
 * link or a link in progress.
 */
package com.evrodor.dingbox.outInterface.outhelper;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.boxprocessor.BindActiveDeviceProcessor;

public class ConnectHelper {

    private static final String TAG = "ConnectHelper";

    public interface ConnectCallBack {
        public void noBoxBound();

        public void connectSuccess();

        public void connectFailed();
    }

    public void startConnect(final ConnectCallBack connectCallBack) {
        getService(connectCallBack);
    }

    /**
     * The box check comes first, so noBoxBound is reported even when the service is missing, and
     * the service is started only when a box exists; doConnect then runs from onStartComplete.
     */
    private void getService(final ConnectCallBack connectCallBack) {
        BoxInfo boxInfo = BoxDBController.getInstance(DingApplication.getInstance()).getDefaultDBBoxData();
        DingBoxService boxService = BoxManager.getInstance(DingApplication.getInstance()).getBoxService();
        if (boxInfo == null) {//未绑定盒子
            connectCallBack.noBoxBound();
            return;
        }
        if (boxService == null) {//boxService未启动，重新启动
            BoxManager.getInstance(DingApplication.getInstance()).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onStartComplete() {
                    doConnect(connectCallBack);
                }
            });
            return;
        }
        doConnect(connectCallBack);
    }

    private void doConnect(final ConnectCallBack connectCallBack) {
        DingBoxService boxService = BoxManager.getInstance(DingApplication.getInstance()).getBoxService();
        BoxInfo boxInfo = BoxDBController.getInstance(DingApplication.getInstance()).getDefaultDBBoxData();
        // A connection that is still being set up also counts as success, so connectSuccess can
        // fire before the link is complete.
        if (boxService.isConnectted() || boxService.isConnectting()) {//已建立连接
            connectCallBack.connectSuccess();
            return;
        }
        //未建立连接,建立连接
        BindActiveDeviceProcessor processor = new BindActiveDeviceProcessor(DingApplication.getInstance(), boxInfo);
        processor.setListener(new BindActiveDeviceProcessor.BindActiveListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                connectCallBack.connectSuccess();
            }

            @Override
            public void onFail(int errCode, int errSubCode) {
                connectCallBack.connectFailed();
            }
        });
        processor.start();
    }
}
