/*
 * Queries the box's stored records and returns them as a list of 16-character hex strings. execute
 * sends the query, and the box answers with one or more notifications on the read characteristic.
 * Each validated reply is classified by its prefix. An empty or busy reply ends the command at
 * once, and an intermediate reply has its payload hex appended to responseStrings. The last reply
 * adds its own payload, then all payloads are joined and cut into fixed-length records for
 * onSuccess.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class SyncBoxRecordOrderCommand extends BaseCommand {
    private static final String TAG = SyncBoxRecordOrderCommand.class.getSimpleName();
    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;
    /**
     * Holds the payload hex from each reply so far, in arrival order; it is joined only when the
     * last reply comes.
     */
    private ArrayList<String> responseStrings = new ArrayList<>();
    private ArrayList<byte[]> dataPkgs=new ArrayList<>();
    /**
     * Record width in hex characters, which is 8 bytes per record.
     */
    private int DATA_lENGTH=16;
    public SyncBoxRecordOrderCommand( CommandListener<ArrayList<String>> listener) {
        super(listener,DingOrderSupport.getQueryBoxRecordOrder());
    }

    /**
     * Long replies carry a 4-byte header: for a 24-character reply the payload is characters 8 to
     * 22, and the final byte is dropped.
     */
    private String getLongData(String responses) {
        return responses.substring(8, responses.length() - 2);
    }

    /**
     * Short replies carry a 2-byte header, so the payload starts at character 4; the final byte is
     * dropped here too.
     */
    private String getShortData(String responses) {
        return responses.substring(4, responses.length() - 2);
    }

    private boolean isAvailableData(String response) {
        return response.startsWith("2222")||response.startsWith("1222")||response.startsWith("1122");
    }

    private boolean isBusy(String response) {
        return response.startsWith("112203");
    }

    /**
     * An 8-character reply of the form 112200xx means there are no records and yields an empty
     * list.
     */
    private boolean isEmptyData(String response) {
        return response.startsWith("112200")&&response.length()==8;
    }

    /**
     * Any 1122 reply counts as last, so a short reply always ends the exchange; long replies end
     * when they start with 12220000.
     */
    private boolean isLastPkg(String response) {
        return !TextUtils.isEmpty(response)&&(response.startsWith("12220000")||response.startsWith("1122"));
    }

    private boolean isLongResponse(String response) {
        return response.startsWith("2222")||response.startsWith("1222");
    }

    /**
     * Tries sendOrder twice, and after two false returns fails with code 0 and drops the callback.
     */
    private void sendOrderPkg(byte[] data) {
        if (getBleManager().sendOrder(tagUUID, data, orderCallBack)) {
            return;
        }
        if (getBleManager().sendOrder(tagUUID, data, orderCallBack)) {
            return;
        }
        getCommandListener().onFail(0);
        removeOrderCallBack();
    }

    private void startSendOrder(){
        dataPkgs.clear();
        dataPkgs.addAll(order.getValues());
        sendOrderPkg(dataPkgs.remove(0));
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        startSendOrder();
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        return new OrderCallBack(order.getOrderType()) {
            @Override
            public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(tagUUID)) {
                    String response = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + response);
                }
            }

            @Override
            public void onStart() {
                getCommandListener().onStart();
            }

            @Override
            public void onFail() {
                getCommandListener().onFail(0);
                removeOrderCallBack();
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String response = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onChange: "+response);
                    if (validateCMD(order.getOrderType(), response)) {
                        // The order of checks matters: empty and busy replies both start with
                        // 1122, which isLastPkg also accepts, so they must be tested first.
                        if (isAvailableData(response)){
                            if (isEmptyData(response)){
                                getCommandListener().onSuccess(new ArrayList<>());
                                removeOrderCallBack();
                            }else if (isBusy(response)) {
                                getCommandListener().onFail(CommandListener.ERROR_BOXBUSY);
                                removeOrderCallBack();
                            }else if (isLastPkg(response)) {
                                // The final reply's payload is added before joining, so a
                                // single-reply answer still yields its records.
                                if (isLongResponse(response)) {
                                    responseStrings.add(getLongData(response));
                                }else{
                                    responseStrings.add(getShortData(response));
                                }
                                Log.d(TAG, "responseStrings :"+responseStrings);
                                ArrayList<String> data=new ArrayList<>();
                                String result="";
                                for (String str:responseStrings) {
                                    result=result+str;
                                }
                                // Integer division drops a partial tail: 40 joined characters give
                                // 2 records, characters 0 to 16 and 16 to 32, and the last 8
                                // characters are discarded.
                                for (int i = 0; i < result.length()/DATA_lENGTH; i++) {
                                    data.add(result.substring(i*DATA_lENGTH,(i+1)*DATA_lENGTH));
                                }
                                getCommandListener().onSuccess(data);
                                removeOrderCallBack();
                            }else if (isLongResponse(response)) {
                                responseStrings.add(getLongData(response));
                            }else{
                                responseStrings.add(getShortData(response));
                            }
                        }
                    }
                }
            }
        };
    }

}
