/*
 * Static builder for the box's orders. It holds the service and characteristic UUIDs, frames each
 * payload into packets following the layout in the class doc, and returns them in an Order. Most
 * short orders are one packet from singleOrder. Bind, unbind and reminder plans become countdown
 * series from multiOrder. Audio files become OTA big packets split into sequenced writes. No
 * method keeps state between calls.
 */
package com.evrodor.boxble.order.command.base;

import com.evrodor.boxble.BLEConfig;
import com.evrodor.boxble.order.bean.ReminderPlan;
import com.evrodor.boxble.utils.BLETools;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 药盒指令表：药盒服务的 UUID，以及每条指令的数据包。
 * <p>
 * Frames written to the write characteristic (the replies use the same layout):
 * <ul>
 * <li>single packet: {@code 11 TT payload.. CS}</li>
 * <li>several packets: {@code 22 TT NNNN chunk.. CS} while more follow, the last one
 * {@code 12 TT 0000 chunk.. CS}; NNNN counts the packets still to come (2 bytes, little-endian).
 * The box answers each packet but the last with {@code 22 TT NNNN CS}, and the command then sends
 * the next one.</li>
 * </ul>
 * TT is the order type, which the replies carry in byte 1. CS is the sum of all earlier bytes of
 * the packet, modulo 256. Multi-byte numbers are little-endian, strings are a length byte then
 * UTF-8. A packet is at most {@link #PACKET_SIZE} bytes.
 */
public class DingOrderSupport {

    /**
     * getDefaultConfig passes these to BLEConfig in this order: service, write, read, OTA write,
     * OTA read.
     */
    public static final UUID DingOrderService_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID DingOrderService_write_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID DingOrderService_read_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID DingOrderService_OTA_write_UUID = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");
    public static final UUID DingOrderService_OTA_read_UUID = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");

    /**
     * 单次写入的最大字节数（默认 MTU 23 减 3）
     */
    public static final int PACKET_SIZE = 20;
    /**
     * 音频文件每个大包携带的文件字节数
     */
    private static final int AUDIO_BLOCK_SIZE = 128;

    private static final byte HEAD_SINGLE = 0x11;
    private static final byte HEAD_LAST = 0x12;
    private static final byte HEAD_MORE = 0x22;

    /**
     * frame turns each type into byte 1 with Integer.parseInt(type, 16), so 0F gives 0x0F. Types
     * must stay two hex digits to match reply prefixes such as 110F.
     */
    public static final String TYPE_BIND = "03";
    public static final String TYPE_UNBIND = "04";
    public static final String TYPE_BATTERY = "09";
    public static final String TYPE_SETTING = "0A";
    public static final String TYPE_CLEAR_AUDIO = "0C";
    public static final String TYPE_TOKEN = "0D";
    public static final String TYPE_FIND_BOX = "0E";
    public static final String TYPE_CLEAR_REMINDER = "0F";
    public static final String TYPE_VERSION = "10";
    public static final String TYPE_PLAY_AUDIO_BY_TIME = "11";
    public static final String TYPE_PLAY_AUDIO = "13";
    public static final String TYPE_AUDIO_SWITCHER = "14";
    public static final String TYPE_AUDIO_FILE = "15";
    public static final String TYPE_REMINDER_PLAN = "21";
    public static final String TYPE_QUERY_RECORD = "22";
    public static final String TYPE_CLEAR_RECORD = "23";

    /**
     * Box token sub-orders of TYPE_TOKEN.
     */
    private static final int TOKEN_READ = 1;
    /**
     * Reading and clearing the token share TYPE_TOKEN and differ only in this one-byte sub-order.
     */
    private static final int TOKEN_CLEAR = 2;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static BLEConfig getDefaultConfig() {
        return new BLEConfig(DingOrderService_UUID, DingOrderService_write_UUID, DingOrderService_read_UUID,
                DingOrderService_OTA_write_UUID, DingOrderService_OTA_read_UUID);
    }

    /**
     * 一条指令：类型、名称和要写入的数据包
     */
    public static class Order {
        private final String orderType;
        private final String orderName;
        /**
         * Only getSendAudioFileOrder fills fileValues, and it leaves values empty; every other
         * builder fills only values.
         */
        private final List<byte[]> values = new ArrayList<>();
        private final List<List<byte[]>> fileValues = new ArrayList<>();

        public Order(String orderType, String orderName) {
            this.orderType = orderType;
            this.orderName = orderName;
        }

        /**
         * Packets for the write characteristic, sent in this order.
         */
        public List<byte[]> getValues() {
            // Returns the live list, not a copy, so callers that consume packets should copy it
            // first.
            return values;
        }

        /**
         * Big packets for the OTA write characteristic, each already cut into writes.
         */
        public List<List<byte[]>> getFileValues() {
            return fileValues;
        }

        /**
         * Two hex digits, as byte 1 of the packets and of the replies.
         */
        public String getOrderType() {
            return orderType;
        }

        public String getOrderName() {
            return orderName;
        }
    }

    /**
     * Sums unsigned byte values, masking with 0xFF so bytes above 0x7F count as 128 to 255, then
     * keeps the low 8 bits: a sum of 300 yields 44.
     */
    private static byte checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }

    /**
     * head, type, the given bytes, then the checksum.
     */
    private static byte[] frame(byte head, String type, byte[]... parts) {
        byte[] body = BLETools.concatBytes(new byte[]{head, (byte) Integer.parseInt(type, 16)},
                BLETools.concatBytes(parts));
        // Copying to length+1 leaves one trailing slot, which the checksum over all earlier bytes
        // then fills.
        byte[] packet = Arrays.copyOf(body, body.length + 1);
        packet[body.length] = checksum(body, body.length);
        return packet;
    }

    private static Order singleOrder(String type, String name, byte[]... payload) {
        Order order = new Order(type, name);
        // An empty payload skips concatBytes; getFindBoxOrder then yields 11 0E 1F, three bytes
        // whose checksum is 0x11+0x0E.
        order.values.add(frame(HEAD_SINGLE, type, payload.length == 0 ? new byte[0] : BLETools.concatBytes(payload)));
        return order;
    }

    /**
     * Cuts the payload into packets of PACKET_SIZE bytes with the countdown header.
     */
    private static Order multiOrder(String type, String name, byte[] payload) {
        Order order = new Order(type, name);
        // Each packet spends 5 bytes on head, type, the two-byte countdown and checksum, leaving
        // 15 payload bytes.
        int chunk = PACKET_SIZE - 5;
        // Ceiling division with a floor of one: 40 bytes give 3 packets of 15, 15 and 10, and an
        // empty payload still sends one packet headed 12.
        int count = Math.max(1, (payload.length + chunk - 1) / chunk);
        for (int i = 0; i < count; i++) {
            // For 40 bytes the countdown runs 2, 1, 0, so the heads are 22, 22, 12 and only the
            // last packet carries 0000.
            int remain = count - 1 - i;
            byte[] part = Arrays.copyOfRange(payload, i * chunk, Math.min(payload.length, (i + 1) * chunk));
            order.values.add(frame(remain == 0 ? HEAD_LAST : HEAD_MORE, type, BLETools.intToBytes(remain, 2), part));
        }
        return order;
    }

    /**
     * Fixed-width fields of 1, 2 and 4 bytes from BLETools.intToBytes; the class doc gives their
     * byte order as little-endian.
     */
    private static byte[] u8(int value) {
        return BLETools.intToBytes(value, 1);
    }

    private static byte[] u16(int value) {
        return BLETools.intToBytes(value, 2);
    }

    private static byte[] u32(int value) {
        return BLETools.intToBytes(value, 4);
    }

    private static byte[] str(String value) {
        // null writes a zero length and no bytes. The length counts UTF-8 bytes, so ab gives 02 61
        // 62.
        byte[] data = value == null ? new byte[0] : value.getBytes(UTF8);
        return BLETools.concatBytes(u8(data.length), data);
    }

    /**
     * 老版本绑定：盒子码、用户码、绑定时间
     */
    public static Order getBindOrderOld(String boxCode, String userCode, int orderTimeout) {
        // Box code AB and user code C give 3+2+4 = 9 payload bytes, sent as one 14-byte packet
        // headed 12.
        return multiOrder(TYPE_BIND, "bind", BLETools.concatBytes(str(boxCode), str(userCode), u32(orderTimeout)));
    }

    /**
     * 新版绑定：再加一个字符串（绑定方式）
     */
    public static Order getBindOrder(String boxCode, String userCode, int orderTimeout, String userName) {
        // Same layout as getBindOrderOld, with userName appended as a length-prefixed string at
        // the end.
        return multiOrder(TYPE_BIND, "bind",
                BLETools.concatBytes(str(boxCode), str(userCode), u32(orderTimeout), str(userName)));
    }

    public static Order getUnBindDeviceOrder(String bindCode) {
        return multiOrder(TYPE_UNBIND, "unbind", str(bindCode));
    }

    /**
     * 提醒计划：更新时间、条数，每条 alarmTime(4) alarmDays(2) alarmInterval(4) silenceMode(1)
     * customAudioIndex(1)
     */
    public static Order getReminderPlanOrder(int updateTime, List<ReminderPlan> reminderPlans) {
        // A null list is sent as zero plans, and the header is always 5 bytes.
        byte[] payload = BLETools.concatBytes(u32(updateTime), u8(reminderPlans == null ? 0 : reminderPlans.size()));
        if (reminderPlans != null) {
            for (ReminderPlan plan : reminderPlans) {
                // Each plan adds 12 bytes, so three plans make 5+36 = 41 bytes, which multiOrder
                // sends as 3 packets.
                payload = BLETools.concatBytes(payload, u32(plan.getAlarmTime()), u16(plan.getAlarmDays()),
                        u32(plan.getAlarmInterval()), u8(plan.getSilenceMode()), u8(plan.getCustomAudioIndex()));
            }
        }
        return multiOrder(TYPE_REMINDER_PLAN, "reminder plan", payload);
    }

    public static Order getClearReminderOrder(int updateTime) {
        // One 7-byte packet: head, type, four-byte updateTime, checksum.
        return singleOrder(TYPE_CLEAR_REMINDER, "clear reminder", u32(updateTime));
    }

    public static Order getBatteryInfoOrder(int instructionSet) {
        return singleOrder(TYPE_BATTERY, "battery", u8(instructionSet));
    }

    public static Order getBoxSettingOrder(int type, int hour, int minute, int onOff) {
        return singleOrder(TYPE_SETTING, "box setting", u8(type), u8(hour), u8(minute), u8(onOff));
    }

    public static Order getClearAudioOrder(int audioIndex) {
        return singleOrder(TYPE_CLEAR_AUDIO, "clear audio", u8(audioIndex));
    }

    public static Order getBoxTokenOrder() {
        return singleOrder(TYPE_TOKEN, "box token", u8(TOKEN_READ));
    }

    public static Order getClearBoxTokenOrder() {
        return singleOrder(TYPE_TOKEN, "clear box token", u8(TOKEN_CLEAR));
    }

    public static Order getFindBoxOrder() {
        return singleOrder(TYPE_FIND_BOX, "find box");
    }

    public static Order getSoftHardwareVersionOrder() {
        return singleOrder(TYPE_VERSION, "soft/hardware version");
    }

    public static Order getPlayAudioByTimeOrder(int audioIndex, int playTimes) {
        return singleOrder(TYPE_PLAY_AUDIO_BY_TIME, "play audio by time", u8(audioIndex), u8(playTimes));
    }

    public static Order getPlayAudioOrder(int audioIndex) {
        return singleOrder(TYPE_PLAY_AUDIO, "play audio", u8(audioIndex));
    }

    public static Order getAudioSwitcherOrder(boolean needOpen, int orderType) {
        // needOpen becomes a byte of 1 or 0, followed by orderType in four bytes.
        return singleOrder(TYPE_AUDIO_SWITCHER, "audio switcher", u8(needOpen ? 1 : 0), u32(orderType));
    }

    public static Order getQueryBoxRecordOrder() {
        return singleOrder(TYPE_QUERY_RECORD, "query records");
    }

    public static Order ClearBoxRecordOrder() {
        return singleOrder(TYPE_CLEAR_RECORD, "clear records");
    }

    /**
     * 音频文件：每个大包 audioNum(1) index(2) count(2) length(2) data CS，按 PACKET_SIZE 切成小包，
     * 每个小包前加 1 字节序号。文件读不到时没有大包。
     */
    public static Order getSendAudioFileOrder(String path, int audioNum) {
        Order order = new Order(TYPE_AUDIO_FILE, "audio file");
        byte[] file = BLETools.readFile(path);
        if (file == null) {
            // An unreadable file returns an order with neither values nor fileValues.
            return order;
        }
        // A 300-byte file gives 3 blocks of 128, 128 and 44 bytes, and each block's header carries
        // its index i and the count.
        int count = Math.max(1, (file.length + AUDIO_BLOCK_SIZE - 1) / AUDIO_BLOCK_SIZE);
        for (int i = 0; i < count; i++) {
            byte[] data = Arrays.copyOfRange(file, i * AUDIO_BLOCK_SIZE, Math.min(file.length, (i + 1) * AUDIO_BLOCK_SIZE));
            // Seven header bytes come before the data, so with the checksum a full block is 136
            // bytes.
            byte[] body = BLETools.concatBytes(u8(audioNum), u16(i), u16(count), u16(data.length), data);
            byte[] big = Arrays.copyOf(body, body.length + 1);
            big[body.length] = checksum(body, body.length);
            List<byte[]> subs = new ArrayList<>();
            // One byte of each write is the sequence number, so each write carries 19 bytes of the
            // big packet.
            int step = PACKET_SIZE - 1;
            // seq restarts at 0 for every big packet; a 136-byte packet becomes 8 writes, seven of
            // 19 bytes and one of 3.
            for (int p = 0, seq = 0; p < big.length; p += step, seq++) {
                subs.add(BLETools.concatBytes(u8(seq), Arrays.copyOfRange(big, p, Math.min(big.length, p + step))));
            }
            order.fileValues.add(subs);
        }
        return order;
    }
}
