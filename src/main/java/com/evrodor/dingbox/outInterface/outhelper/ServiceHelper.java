/*
 * Runs a callback once the box service is available, starting the service first when the manager
 * has none.
 */
package com.evrodor.dingbox.outInterface.outhelper;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingApplication;

public class ServiceHelper {

    public interface ServiceCallBack {
        void onStart();
    }

    /**
     * Calls back right away if the service exists. Otherwise the call happens only when startup
     * completes.
     */
    public static void startService(final ServiceCallBack serviceCallBack) {
        if (BoxManager.getInstance(DingApplication.getInstance()).getBoxService() == null) {
            BoxManager.getInstance(DingApplication.getInstance()).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onStartComplete() {
                    serviceCallBack.onStart();
                }
            });
        } else {
            serviceCallBack.onStart();
        }
    }
}
