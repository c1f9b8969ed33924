/*
 * Stand-in for the medicine box itself: the Bluetooth LE device "DingBox" that the app scans for,
 * connects to, binds and sends commands to (package com.evrodor.boxble). It runs on Robolectric's
 * Bluetooth shadows (ShadowBluetoothAdapter, ShadowBluetoothDevice, ShadowBluetoothGatt): it
 * advertises with the scan record BoxConfigInfo parses, serves the GATT service of
 * DingOrderSupport.getDefaultConfig(), and answers each command written to it from the state it
 * keeps. Frame layout: see DingOrderSupport. Callbacks reach the app on the main looper, as the
 * Bluetooth stack delivers them, so a test idles the main looper to let them arrive.
 */
package standin.box;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.evrodor.boxble.order.command.base.DingOrderSupport;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInBox {

    public static final String DEFAULT_MAC = "C0:FF:EE:00:00:01";
    public static final String DEFAULT_NAME = "DingBox_0001";

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int CHUNK = DingOrderSupport.PACKET_SIZE - 5;

    private final String mac;
    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Link link;

    // what the box advertises
    private int pid = 27;
    private int vid = 1;
    private int firmwareVersion = 10;
    private int hardwareVersion = 1;

    // state the commands read and change
    private int batteryMilliVolt = 3950;
    private int chargeStatus = 2;
    private int lastChargeTime = 0;
    private boolean busy;
    private String boundUserToken;
    private String boundBoxToken;
    private int bindTime;
    private boolean audioOn = true;
    private int lastReminderTime;
    private int lastBoxSetTime;
    private List<int[]> reminders = new ArrayList<>();
    private final List<int[]> records = new ArrayList<>();
    private int findBoxCount;
    private final Map<Integer, byte[]> audio = new HashMap<>();

    public StandInBox() {
        this(DEFAULT_MAC, DEFAULT_NAME);
    }

    public StandInBox(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    /**
     * Switches the phone's Bluetooth on and puts the box in range: the adapter hands out this
     * device for the box's address, and a GATT connection to it reaches this box.
     */
    public StandInBox powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        if (adapter.getBondedDevices() == null) {
            shadowAdapter.setBondedDevices(new HashSet<BluetoothDevice>());
        }
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device());
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        return this;
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /**
     * One advertisement, seen by every LE scan running now.
     */
    public void advertise() {
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            callback.onLeScan(device(), -50, scanRecord());
        }
    }

    /**
     * Flags AD, then manufacturer data pid vid mac(6) firmware protocol hardware binding (raw
     * bytes 5..16 as BoxConfigInfo reads them; binding 01 bound, 02 free), then the name.
     */
    public synchronized byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        out.write(13);
        out.write(0xFF);
        out.write(pid);
        out.write(vid);
        for (String part : mac.split(":")) {
            out.write(Integer.parseInt(part, 16));
        }
        out.write(firmwareVersion);
        out.write(1);
        out.write(hardwareVersion);
        out.write(isBound() ? 0x01 : 0x02);
        byte[] nameBytes = name.getBytes(UTF8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- connection

    private synchronized void accept(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        link = new Link(gatt, shadowGatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(link);
        shadowGatt.addDiscoverableService(link.service);
        shadowGatt.allowCharacteristicNotification(link.read);
        shadowGatt.allowCharacteristicNotification(link.otaRead);
        main.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(mac);
            }
        });
    }

    public synchronized boolean isConnected() {
        return link != null && link.shadowGatt.isConnected() && !link.shadowGatt.isClosed();
    }

    /**
     * The box drops the link (out of range, switched off).
     */
    public synchronized void dropConnection() {
        if (link != null) {
            link.shadowGatt.notifyDisconnection(mac);
            link = null;
        }
    }

    /**
     * The box's end of one GATT connection: sees what the app writes, delivers the callbacks.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadowGatt;
        final BluetoothGattCallback app;
        final BluetoothGattService service = new BluetoothGattService(DingOrderSupport.DingOrderService_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = characteristic(DingOrderSupport.DingOrderService_write_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
        final BluetoothGattCharacteristic read = characteristic(DingOrderSupport.DingOrderService_read_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, true);
        final BluetoothGattCharacteristic otaWrite = characteristic(DingOrderSupport.DingOrderService_OTA_write_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
        final BluetoothGattCharacteristic otaRead = characteristic(DingOrderSupport.DingOrderService_OTA_read_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        boolean notifyOn;
        boolean otaNotifyOn;
        final Map<Integer, ByteArrayOutputStream> pending = new HashMap<>();
        ByteArrayOutputStream otaBlock = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadowGatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadowGatt = shadowGatt;
            this.app = app;
            service.addCharacteristic(write);
            service.addCharacteristic(read);
            service.addCharacteristic(otaWrite);
            service.addCharacteristic(otaRead);
        }

        private BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean withCccd) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (withCccd) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            return c;
        }

        /** Later, on the main looper, and never once the app has closed this GATT. */
        void deliver(final Runnable r) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!shadowGatt.isClosed()) {
                        r.run();
                    }
                }
            });
        }

        void notify(final BluetoothGattCharacteristic c, final byte[] value) {
            if (c == read ? !notifyOn : !otaNotifyOn) {
                return;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    c.setValue(value);
                    app.onCharacteristicChanged(gatt, c, value);
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                pending.clear();
                notifyOn = otaNotifyOn = false;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            byte[] v = d.getValue();
            boolean on = v != null && v.length > 0 && v[0] != 0;
            if (d.getCharacteristic() == read) {
                notifyOn = on;
            } else if (d.getCharacteristic() == otaRead) {
                otaNotifyOn = on;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(g, d, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            deliver(new Runnable() {
                @Override
                public void run() {
                    c.setValue(value);
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            if (c == write) {
                received(this, value);
            } else if (c == otaWrite) {
                receivedAudio(this, value);
            }
        }
    }

    // ---------------------------------------------------------------- frames

    private static byte[] frame(int head, int type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        out.write(type);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        byte[] body = out.toByteArray();
        out.write(sum(body, body.length));
        return out.toByteArray();
    }

    private static int sum(byte[] data, int length) {
        int s = 0;
        for (int i = 0; i < length; i++) {
            s += data[i] & 0xFF;
        }
        return s & 0xFF;
    }

    private static byte[] le(int value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    private static byte[] u8(int value) {
        return new byte[]{(byte) value};
    }

    /** 22 TT NNNN chunk CS while more follow, 12 TT 0000 chunk CS last. */
    private static List<byte[]> longFrames(int type, byte[] payload) {
        List<byte[]> frames = new ArrayList<>();
        int count = Math.max(1, (payload.length + CHUNK - 1) / CHUNK);
        for (int i = 0; i < count; i++) {
            int remain = count - 1 - i;
            byte[] chunk = Arrays.copyOfRange(payload, i * CHUNK, Math.min(payload.length, (i + 1) * CHUNK));
            frames.add(frame(remain == 0 ? 0x12 : 0x22, type, le(remain, 2), chunk));
        }
        return frames;
    }

    /** Reads what a command carries: numbers little-endian, strings length then UTF-8. */
    private static final class Reader {
        final byte[] data;
        int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        boolean more() {
            return pos < data.length;
        }

        int u8() {
            return data[pos++] & 0xFF;
        }

        int le(int size) {
            int v = 0;
            for (int i = 0; i < size; i++) {
                v |= (data[pos++] & 0xFF) << (8 * i);
            }
            return v;
        }

        String str() {
            int n = u8();
            String s = new String(data, pos, n, UTF8);
            pos += n;
            return s;
        }
    }

    // ---------------------------------------------------------------- commands

    private synchronized void received(Link l, byte[] p) {
        if (p.length < 3 || sum(p, p.length - 1) != (p[p.length - 1] & 0xFF)) {
            return; // a broken frame gets no answer
        }
        int head = p[0] & 0xFF;
        int type = p[1] & 0xFF;
        if (head == 0x11) {
            answer(l, type, Arrays.copyOfRange(p, 2, p.length - 1));
            return;
        }
        if ((head != 0x12 && head != 0x22) || p.length < 5) {
            return;
        }
        ByteArrayOutputStream buf = l.pending.get(type);
        if (buf == null) {
            buf = new ByteArrayOutputStream();
            l.pending.put(type, buf);
        }
        buf.write(p, 4, p.length - 5);
        if (head == 0x22) {
            l.notify(l.read, frame(0x22, type, new byte[]{p[2], p[3]}));
        } else {
            l.pending.remove(type);
            answer(l, type, buf.toByteArray());
        }
    }

    private void answer(Link l, int type, byte[] payload) {
        Reader in = new Reader(payload);
        List<byte[]> out = new ArrayList<>();
        boolean longForm = type == 0x03 || type == 0x21;
        if (busy) {
            out.add(longForm ? frame(0x12, type, le(0, 2), u8(3)) : frame(0x11, type, u8(3)));
        } else {
            switch (type) {
                case 0x03: { // bind: user token, box token, time, [mode "01" force / "02" normal]
                    String userToken = in.str();
                    String boxToken = in.str();
                    int time = in.le(4);
                    String mode = in.more() ? in.str() : "01";
                    boolean refused = isBound() && "02".equals(mode) && !userToken.equals(boundUserToken);
                    if (!refused) {
                        boundUserToken = userToken;
                        boundBoxToken = boxToken;
                        bindTime = time;
                    }
                    out.add(frame(0x12, type, le(0, 2), u8(refused ? 2 : 1), u8(audioOn ? 1 : 0),
                            le(lastReminderTime, 4), le(lastBoxSetTime, 4)));
                    break;
                }
                case 0x04: { // unbind with the box token
                    String token = in.str();
                    boolean ok = !isBound() || token.equals(boundBoxToken);
                    if (ok) {
                        boundUserToken = boundBoxToken = null;
                    }
                    out.add(frame(0x11, type, u8(ok ? 1 : 2)));
                    break;
                }
                case 0x09: // battery: status, mV, last charge time, charge status
                    out.add(frame(0x11, type, u8(1), le(batteryMilliVolt, 2), le(lastChargeTime, 4), u8(chargeStatus)));
                    break;
                case 0x0C: // clear audio at an index
                    audio.remove(in.u8());
                    out.add(frame(0x11, type, u8(1)));
                    break;
                case 0x0D: // box token: 1 read, 2 clear
                    if (in.u8() == 2) {
                        boundUserToken = boundBoxToken = null;
                        out.add(frame(0x11, type, u8(1)));
                    } else {
                        String token = (boundBoxToken == null ? "" : boundBoxToken) + "00000000";
                        out.add(frame(0x11, type, u8(1), token.substring(0, 8).getBytes(UTF8)));
                    }
                    break;
                case 0x0E: // find box: it rings
                    findBoxCount++;
                    out.add(frame(0x11, type, u8(1)));
                    break;
                case 0x0F: // clear reminders, with the update time
                    lastReminderTime = in.le(4);
                    reminders = new ArrayList<>();
                    out.add(frame(0x11, type, u8(1)));
                    break;
                case 0x10: // soft / hardware version
                    out.add(frame(0x11, type, u8(1), u8(firmwareVersion), u8(hardwareVersion)));
                    break;
                case 0x0A: // box setting
                case 0x11: // play audio a number of times
                case 0x13: // play audio
                    out.add(frame(0x11, type, u8(1)));
                    break;
                case 0x14: // voice on / off, with the setting time
                    audioOn = in.u8() == 1;
                    lastBoxSetTime = in.le(4);
                    out.add(frame(0x11, type, u8(1)));
                    break;
                case 0x21: { // reminder plan: update time, count, then the plans
                    int updateTime = in.le(4);
                    int count = in.u8();
                    List<int[]> plans = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        plans.add(new int[]{in.le(4), in.le(2), in.le(4), in.u8(), in.u8()});
                    }
                    reminders = plans;
                    lastReminderTime = updateTime;
                    out.add(frame(0x12, type, le(0, 2), u8(1)));
                    break;
                }
                case 0x22: { // open records: time(4) type(1) 000000 each
                    if (records.isEmpty()) {
                        out.add(frame(0x11, type, u8(0)));
                    } else {
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        for (int[] r : records) {
                            data.write(le(r[0], 4), 0, 4);
                            data.write(r[1]);
                            data.write(new byte[3], 0, 3);
                        }
                        byte[] kept = data.toByteArray();
                        if (kept.length <= DingOrderSupport.PACKET_SIZE - 3) {
                            out.add(frame(0x11, type, kept)); // fits one packet
                        } else {
                            out.addAll(longFrames(type, kept));
                        }
                    }
                    break;
                }
                case 0x23: // clear records
                    records.clear();
                    out.add(frame(0x11, type, u8(1)));
                    break;
                default:
                    return; // unknown command: no answer
            }
        }
        for (byte[] frame : out) {
            l.notify(l.read, frame);
        }
    }

    /**
     * Audio file over the OTA channel: each write is a sequence byte then part of a block
     * audioNum(1) index(2) count(2) length(2) data CS; a whole block is acknowledged on the OTA
     * read channel with 11 15 01 CS (02 when its checksum is wrong).
     */
    private synchronized void receivedAudio(Link l, byte[] p) {
        if (p.length < 2) {
            return;
        }
        l.otaBlock.write(p, 1, p.length - 1);
        byte[] block = l.otaBlock.toByteArray();
        if (block.length < 7) {
            return;
        }
        Reader in = new Reader(block);
        int audioNum = in.u8();
        int index = in.le(2);
        in.le(2);
        int length = in.le(2);
        if (block.length < 7 + length + 1) {
            return;
        }
        l.otaBlock = new ByteArrayOutputStream();
        boolean ok = sum(block, 7 + length) == (block[7 + length] & 0xFF);
        if (ok) {
            byte[] before = index == 0 || !audio.containsKey(audioNum) ? new byte[0] : audio.get(audioNum);
            byte[] joined = Arrays.copyOf(before, before.length + length);
            System.arraycopy(block, 7, joined, before.length, length);
            audio.put(audioNum, joined);
        }
        l.notify(l.otaRead, frame(0x11, 0x15, u8(ok ? 1 : 2)));
    }

    /**
     * A notification the box pushes by itself: 11 06 type time(4) CS (type 8, battery low, has no
     * time).
     */
    public synchronized void pushEvent(int type, int timeSeconds) {
        if (link != null) {
            link.notify(link.read, type == 8 ? frame(0x11, 0x06, u8(type))
                    : frame(0x11, 0x06, u8(type), le(timeSeconds, 4)));
        }
    }

    /**
     * The box is opened: it keeps the record and pushes event 7 (new record).
     */
    public synchronized void addRecord(int timeSeconds, int type) {
        records.add(new int[]{timeSeconds, type});
        pushEvent(7, timeSeconds);
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized void setBattery(int milliVolt, int chargeStatus, int lastChargeTimeSeconds) {
        this.batteryMilliVolt = milliVolt;
        this.chargeStatus = chargeStatus;
        this.lastChargeTime = lastChargeTimeSeconds;
    }

    public synchronized void setVersions(int pid, int firmwareVersion, int hardwareVersion) {
        this.pid = pid;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
    }

    /** While busy the box answers every command with status 03. */
    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** A binding the box kept from before (a user token and the box token it was bound with). */
    public synchronized void bindTo(String userToken, String boxToken) {
        boundUserToken = userToken;
        boundBoxToken = boxToken;
    }

    public synchronized boolean isBound() {
        return boundBoxToken != null;
    }

    public synchronized String getBoundUserToken() {
        return boundUserToken;
    }

    public synchronized String getBoundBoxToken() {
        return boundBoxToken;
    }

    public synchronized int getBindTime() {
        return bindTime;
    }

    public synchronized boolean isAudioOn() {
        return audioOn;
    }

    public synchronized int getLastReminderTime() {
        return lastReminderTime;
    }

    public synchronized int getLastBoxSetTime() {
        return lastBoxSetTime;
    }

    /** Reminders last sent: {alarmTime, alarmDays, alarmInterval, silenceMode, customAudioIndex}. */
    public synchronized List<int[]> getReminders() {
        return new ArrayList<>(reminders);
    }

    /** Open records kept: {time, type}. */
    public synchronized List<int[]> getRecords() {
        return new ArrayList<>(records);
    }

    public synchronized int getFindBoxCount() {
        return findBoxCount;
    }

    public synchronized byte[] getAudio(int index) {
        return audio.get(index);
    }
}
