/*
 * Requests the device's stored records over BLE and gathers the replies into fixed-size record
 * strings. execute arms the base timeout, then writes the order's first packet; replies arrive on
 * the notify characteristic through the callback built by createCallBack. Each accepted reply has
 * its framing stripped and is buffered in records until a 110700, 110703 or final reply ends the
 * command. On the final reply the buffered hex is joined and cut into 28-character records for the
 * listener.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 同步当前所有的日志
 *
 */
public class SyncMedRecordOrderCommand extends BaseCommand {
    static final String TAG = SyncMedRecordOrderCommand.class.getSimpleName();
    UUID charUuid = DingOrderSupport.WRITE_UUID;
    /**
     * Payload hex pieces from each accepted reply, kept in arrival order until the final reply
     * joins them.
     */
    ArrayList<String> records = new ArrayList<>();

    public SyncMedRecordOrderCommand(CommandListener<ArrayList<String>> commandListener) {
        super(commandListener, DingOrderSupport.syncMedRecordOrder());
    }

    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    /**
     * Drops the first 8 hex characters (4 bytes) and the last 2 (1 byte); e.g. a 20-character
     * reply keeps characters 8 to 17. The reply must have at least 10 characters.
     */
    final String stripHeader(String m){
        return m.substring(8, m.length()-2);
    }

    /**
     * Same as stripHeader but drops only 4 leading hex characters (2 bytes).
     */
    final String stripShortHeader(String m){
        return m.substring(4, m.length()-2);
    }

    final boolean isValidRecord(String m){
        return m.startsWith("2207") || m.startsWith("1207") || m.startsWith("1107");
    }

    final boolean isSyncStart(String m){
        return m.startsWith("110700");
    }

    final boolean isSyncEnd(String m){
        return m.startsWith("110703");
    }

    /**
     * Any 1107 prefix counts as final here, so 110700 and 110703 must be tested before this in the
     * callback.
     */
    final boolean isFinalPacket(String m){
        return !TextUtils.isEmpty(m) && (m.startsWith("12070000") || m.startsWith("1107"));
    }

    private void writePacket(byte[] data) {
        // The second write is attempted only when the first returns false; two failures report
        // status 0 and end the command.
        if (!getBleManager().writeCharacteristic(charUuid, data, callBack) && !getBleManager().writeCharacteristic(charUuid, data, callBack)) {
            getListener().onError(0);
            finishCommand();
        }
    }

    /**
     * Copies the order's packets and writes only the first; the remaining copies stay in
     * pendingPackets.
     */
    private void sendNext() {
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        writePacket(pendingPackets.remove(0));
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getCmd()) {

            @Override
            public void onCharacteristicResult(int status, BluetoothGattCharacteristic characteristic) {
                // Only logs writes to the write characteristic; progress is driven by the
                // notifications handled below.
                if (characteristic.getUuid().equals(charUuid)) {
                    String hex = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + hex);
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                // Despite its name, this handles values from the notify characteristic, which
                // carry the device's replies.
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    String recvValue = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onChange: " + recvValue);
                    boolean vaildRsp = validateResponse(order.getCmd(),recvValue);
                    // Replies whose second byte does not match the order's cmd, or that start with
                    // none of 2207, 1207 or 1107, are ignored.
                    if(vaildRsp && isValidRecord(recvValue)){
                        // A 110700 reply ends the command with an empty list.
                        if(isSyncStart(recvValue)){
                            getListener().onSuccess(new ArrayList<String>());
                            finishCommand();
                        }
                        else if(isSyncEnd(recvValue)){
                            // A 110703 reply reports status 6 instead of any records.
                            getListener().onError(6);
                            finishCommand();
                        }
                        else if(isFinalPacket(recvValue)){
                            // The final reply's own payload is stripped and buffered before
                            // joining, so it is part of the result.
                            if(isRecordPacket(recvValue))records.add(stripHeader(recvValue));
                            else records.add(stripShortHeader(recvValue));
                            ArrayList<String> result = new ArrayList<String>();
                            String joined = "";
                            for(String s : records){
                                joined += s;
                            }
                            // Each record is 28 hex characters (14 bytes); a trailing piece
                            // shorter than that is dropped, e.g. 60 joined characters give 2
                            // records and lose the last 4.
                            int packCnt = joined.length()/28;
                            for(int i=0;i<packCnt;i++){
                                result.add(joined.substring(i*28,(i+1)*28));
                            }
                            getListener().onSuccess(result);
                            finishCommand();
                        }
                        else if(isRecordPacket(recvValue)){
                            records.add(stripHeader(recvValue));
                        }
                        else {
                            records.add(stripShortHeader(recvValue));
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                // The callback timeout reports completion, unlike the base timer, which reports
                // status 9.
                getListener().onComplete();
            }
        };
    }

    /**
     * 2207 and 1207 replies carry the long header; a 1107 reply uses the short one.
     */
    private boolean isRecordPacket(String recvValue) {

        return recvValue.startsWith("2207") || recvValue.startsWith("1207");
    }

    @Override
    public void execute(BLEManager bleManager) {
        // Runs first so the manager is stored and the timer armed before sendNext writes.
        super.execute(bleManager);
        sendNext();
    }
}
