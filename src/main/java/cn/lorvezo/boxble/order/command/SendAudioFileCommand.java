/*
 * Streams an audio file to the device over the audio characteristic as groups of packets, and the
 * device acknowledges each finished group. execute builds the order from the path and type,
 * reports the group count, and startSending copies the groups and writes the first packet of the
 * first group. Each successful write confirmation sends the next packet of the current group. Each
 * acknowledgement on the OTA notify characteristic drops the finished group and starts the next,
 * reporting how many groups are left; when none remain it reports onSuccess and stops the
 * transfer. A write that fails or a non-success acknowledgement reports error 0 and ends the
 * transfer.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OTAOrderCallBack;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport.Order;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("JavaDoc")
public class SendAudioFileCommand extends BaseCommand {

    static final String logTag = SendMedPlanOrderCommand.class.getSimpleName();

    /**
     * Target of every audio write and the filter for write confirmations in onOtaProgress.
     */
    UUID characteristicUuid = DingOrderSupport.AUDIO_CHARACTERISTIC_UUID;
    List<List<byte[]>> packetGroups = new ArrayList<>(); // 二维数组，主要用于存分包信息，每个分包内的List<byte[]>里是有序的小包数据
    /**
     * Holds the same list object as the head of packetGroups, so removing sent packets here
     * empties that group in place.
     */
    List<byte[]> currentPackets = new ArrayList<>(); // 正在发送的分包数据
    /**
     * Passed with every write and drives the whole transfer, since createCallBack returns null.
     */
    private final OTAOrderCallBack callback = new OTAOrderCallBack() {


        @Override
        public void onOtaStart() {
        }

        @Override
        public void onOtaProgress(int status, BluetoothGattCharacteristic characteristic) {
            // The next packet is written only after the previous write is confirmed, so one write
            // is in flight at a time.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(characteristicUuid)) {
                    sendNextPacket();
                }
            } else {
                getAudioListener().onError(0);
                // A failed write status cancels the transfer; the other failure paths call
                // stopOtaTransfer instead.
                getBleManager().cancelOtaTransfer();
                Log.d(logTag, "onWrite: \u5199\u5165\u5931\u8d25");
            }
        }

        @Override
        public void onOtaWritten(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(getBleManager().getOtaNotifyUuid())) {
                byte[] bytes = characteristic.getValue();
                String value = BLETools.bytesToHex(bytes);
                Log.d(logTag, "onChange: \u6536\u5230\u56de\u5e94:" + value);
                // For example, a reply "AB0133" has length 6; substring(2, 4) is "01", so it
                // counts as success.
                if(isSuccessAck(value)) {
                    // The group is removed before the emptiness check. With three groups, the
                    // first ack leaves two and reports onProgress(2), and the third ack leaves
                    // none and ends the transfer.
                    advanceGroup(); // 此包已发送完毕
                    if (!packetGroups.isEmpty()) { // 还有包
                        sendNextGroup();
                        Log.d(logTag, "onChange: \u6536\u5230\u56de\u5e94\u4e86\uff0c\u5f00\u59cb\u53d1\u9001\u4e0b\u4e00\u4e2a\u5927\u5305" + packetGroups.size() + "--\u5f53\u524d\u5c0f\u5305\u5269\u4f59" + currentPackets.size());
                        // The value reported is the number of groups still to send, not the number
                        // already sent.
                        getAudioListener().onProgress(packetGroups.size());
                    } else { // 发送完毕
                        getAudioListener().onSuccess(true);
                        getBleManager().stopOtaTransfer();
                    }
                }else {
                    //流程异常
                    getAudioListener().onError(0);
                    getBleManager().stopOtaTransfer();
                }
            }
        }
    };
    String audioPath;
    int audioType;

    public SendAudioFileCommand(String audioPath, int audioType, SendAudioFileListener listener) {
        // No order goes to the base class; the audio order is built later, in execute.
        super(listener, null);
        this.audioPath = audioPath;
        this.audioType = audioType;
        // 药盒音频文件的指令没有设备回应的，需要另外控制停止发送
        stop();
    }

    public SendAudioFileListener getAudioListener() {
        // Calls super.getListener(), so the getListener override below does not recurse.
        return (SendAudioFileListener) super.getListener();
    }

    @Override
    public CommandListener getListener() {
        return getAudioListener();
    }

    private void startSending(Order sendAudioOrder) {
        packetGroups.clear();
        packetGroups.addAll(sendAudioOrder.getPacketGroups());
        Log.d(logTag, "startSendOrder: \u5f00\u59cb\u53d1\u9001\uff0c\u4e00\u5171\u5927\u5305\u4e2a\u6570: " + packetGroups.size());
        // onComplete fires when sending begins, before any packet is written.
        getAudioListener().onComplete();
        sendNextGroup();
    }

    /**
     * 发送每个小包
     */
    private void sendPacket(byte[] pkgData) {
        Log.d(logTag, "sendOrderPkg: \u53d1\u9001\uff1a" + BLETools.bytesToHex(pkgData));
        // Retried once; a packet that fails both times has already been removed from its group.
        boolean isSuccess = getBleManager().writeCharacteristic(characteristicUuid, pkgData, callback);
        //若第一次失败，则再多尝试一次
        if (!isSuccess) {
            isSuccess = getBleManager().writeCharacteristic(characteristicUuid, pkgData, callback);
            if (!isSuccess) {
                getAudioListener().onError(0);
                getBleManager().stopOtaTransfer();
            }
        }
    }

    private List<byte[]> peekPacketGroup() {
        // Returns the head group itself, or null when no groups remain.
        return packetGroups.isEmpty() ? null : packetGroups.get(0);
    }

    /**
     * @return 是否有移除一份数据
     */
    final boolean advanceGroup() {
        // Returns false and changes nothing when no groups remain.
        if (!packetGroups.isEmpty()) {
            packetGroups.remove(0);
            return true;
        }
        return false;
    }

    final boolean sendNextGroup() {
        // When no group remains, currentPackets becomes null and false is returned.
        currentPackets = peekPacketGroup();
        if (currentPackets != null) {
            // The group stays at the head of packetGroups until its acknowledgement arrives.
            sendPacket(currentPackets.remove(0));
            return true;
        }
        return false;
    }

    final void sendNextPacket() {
        // Once the group is used up, nothing is sent until the acknowledgement calls
        // sendNextGroup.
        if (!currentPackets.isEmpty()) {
            sendPacket(currentPackets.remove(0));
        }
    }

    @Override
    public OrderCallBack createCallBack() {
        return null;
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        getAudioListener().onStart();
        //Send music command
        Order sendAudioOrder = DingOrderSupport.createAudioOrder(audioPath, audioType);
        // Listener order: onStart, then onPacketCount with the number of groups, then onComplete
        // from startSending, then packet writes.
        getAudioListener().onPacketCount(sendAudioOrder.getPacketGroups().size());
        startSending(sendAudioOrder);
    }

    public boolean isSuccessAck(String value) {
        // Reads the two hex characters before the last two, which is the second-to-last byte.
        if (!TextUtils.isEmpty(value) && value.substring(value.length() - 4, value.length() - 2).equals("01")) {
            return true;
        }
        return false;
    }

    /**
     * 发送音频命令回调
     */
    public interface SendAudioFileListener extends CommandListener {

        /**
         * 开始发送
         */
        void onStart();

        /**
         * 分包总数
         */
        void onPacketCount(int packetCount);

        /**
         * 进度，每发一个大包回调一次
         */
        void onProgress(int packetCount);

    }
}
