/*
 * Streams an audio file to the box over the OTA write characteristic as a series of large
 * packages, each split into small packets. execute builds the nested package list from the path
 * and number, then sends the first small packet of the first large package. Each successful write
 * on the target characteristic releases the next small packet. A notification on the OTA read
 * characteristic acknowledges the whole large package, which is then dropped and the next one
 * started. When the list is empty, success is reported; dataPkgs and subDataPkgs are the state
 * that the callback advances.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OTAOrderCallBack;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SendAudioFileCommand extends BaseCommand {
    private static final String TAG = SendAudioFileCommand.class.getSimpleName();
    public SendAudioFileCommand(String path,int number,SendAudioFileListener listener) {
        super(listener, null);
        this.path = path;
        audioNum = number;
        disableTimeOut();
    }
    /**
     * Writes go to this characteristic, and onWrite only advances on completions for it.
     */
    UUID tagUUID = DingOrderSupport.DingOrderService_OTA_write_UUID;
    String path;
    int audioNum;
    /**
     * The outer list holds the large packages not yet acknowledged, and its head is the one in
     * flight; subDataPkgs is set to that same head list, so removing sent packets from it also
     * empties the list held in dataPkgs.
     */
    List<List<byte[]>> dataPkgs = new ArrayList<>();
    List<byte[]> subDataPkgs = new ArrayList<>();

    private List<byte[]> getCurSendData() {
        return !dataPkgs.isEmpty() ? dataPkgs.get(0) : null;
    }
    /**
     * Drops the acknowledged head package and returns false when nothing was queued; the callback
     * ignores the return value.
     */
    private boolean makeSureSendData() {
        boolean result=false;
        if (!dataPkgs.isEmpty()) {
            dataPkgs.remove(0);
            result=true;
        }
        return  result;
    }

    /**
     * Called from onWrite; once the current package's packets are used up it sends nothing, and
     * the transfer waits for the device's acknowledgement in onChange.
     */
    private void sendNextSubPkg() {
        if (!subDataPkgs.isEmpty()) {
            sendOrderPkg(subDataPkgs.remove(0));
        }
    }
    /**
     * Tries sendOTAOrder twice; only if both calls return false does the command fail with code 0
     * and drop the notify callback.
     */
    private void sendOrderPkg(byte[] data) {

        Log.d(TAG, "sendOrderPkg: 发送："+ BLETools.bytes2HexString(data));
        if (getBleManager().sendOTAOrder(tagUUID, data, _OTAOrderCallBack)) {
            return;
        }
        if (getBleManager().sendOTAOrder(tagUUID, data, _OTAOrderCallBack)) {
            return;
        }
        getCommandListener().onFail(0);
        getBleManager().removceOTANotifyCallBack();
    }

    /**
     * Returns false and leaves subDataPkgs null when no package is left.
     */
    private boolean startSendNextBigData(){
        subDataPkgs=getCurSendData();
        boolean result=false;
        if (subDataPkgs != null) {
            sendOrderPkg(subDataPkgs.remove(0));
            result=true;
        }
        return result;
    }

    private void startSendOrder(DingOrderSupport.Order order){
        dataPkgs.clear();
        dataPkgs.addAll(order.getFileValues());
        Log.d(TAG, "startSendOrder: 开始发送，一共大包个数: "+dataPkgs.size());
        getCommandListener().onStart();
        startSendNextBigData();

    }
    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        getCommandListener().onTransfromStart();
        // onTransfromStart and onTransfromEnd bracket building the packets, and the end callback
        // receives the number of large packages.
        DingOrderSupport.Order order=DingOrderSupport.getSendAudioFileOrder(path,audioNum);
        getCommandListener().onTransfromEnd(order.getFileValues().size());
        startSendOrder(order);

    }

    /**
     * Returns null because this command hands _OTAOrderCallBack straight to sendOTAOrder instead.
     */
    @Override
    public OrderCallBack getOrderCallBack() {
        return null;
    }

    private final OTAOrderCallBack _OTAOrderCallBack = new OTAOrderCallBack() {
        @Override
        public void onStart() {
        }

        @Override
        public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
            if (status==BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(tagUUID)) {
                    sendNextSubPkg();
                }
            } else {
                getCommandListener().onFail(0);
                getBleManager().removeOTAOrderCallBack();
                Log.d(TAG, "onWrite: 写入失败");
            }
        }

        @Override
        public void onChange(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(getBleManager().getOTAReadCharacteristicUUID())) {
                String response=BLETools.bytes2HexString(characteristic.getValue());
                Log.d(TAG, "onChange: 收到回应:"+response);
                if (isSuccess(response)) {
                    makeSureSendData();
                    // The progress count includes the package just started: with 3 packages the
                    // first ack leaves 2 and reports 2, the second reports 1, and the third ack
                    // empties the list and reports success.
                    if (!dataPkgs.isEmpty()) {
                        startSendNextBigData();
                        Log.d(TAG, "onChange: 收到回应了，开始发送下一个大包"+ dataPkgs.size()+"--当前小包剩余"+subDataPkgs.size());
                        getCommandListener().onSendProgress(dataPkgs.size());
                        return;
                    }
                    getCommandListener().onSuccess(true);
                    getBleManager().removceOTANotifyCallBack();
                } else {
                    getCommandListener().onFail(0);
                    getBleManager().removceOTANotifyCallBack();
                }
            }
        }

        @Override
        public void onFail() {
            getCommandListener().onFail(0);
            getBleManager().removceOTANotifyCallBack();
        }
    };

    /**
     * Checks the two hex characters just before the final byte: for the reply "0A0B01C3" the
     * length is 8 and substring(4,6) is "01", so it succeeds.
     */
    public boolean isSuccess(String response) {
        return !TextUtils.isEmpty(response)&&response.substring(response.length()-4,response.length()-2).equals("01");
    }

    @Override
    public SendAudioFileListener getCommandListener(){
        return (SendAudioFileListener) super.getCommandListener();
    }



    /**
     * onSendProgress receives the number of large packages still in dataPkgs.
     */
    public interface SendAudioFileListener extends CommandListener{
        void onSendProgress(int remain);
        void onTransfromStart();
        void onTransfromEnd(int count);

    }
}
