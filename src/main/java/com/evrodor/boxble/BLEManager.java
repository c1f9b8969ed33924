/*
 * Wraps one Android Bluetooth adapter and a single GATT connection to scan for devices, connect by
 * address, enable notifications and write command bytes to characteristics whose UUIDs come from
 * BLEConfig. connect unbonds every bonded device and opens the GATT link. gattCallback then either
 * marks the link connected, waits 500 ms and starts service discovery, or on any other state
 * resets the state and releases the GATT. Changed values are routed by their hex form: values with
 * the configured notify prefix go to the box listener, others go to the order callback whose cmd
 * equals their second byte, and the rest go to the OTA callback. Orders are written only while
 * connected, and notification setup finds the configured service only after discovery has
 * succeeded.
 */
package com.evrodor.boxble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.listener.BoxNotifyCallBack;
import com.evrodor.boxble.listener.CharNotifyCallBack;
import com.evrodor.boxble.listener.ConnectCallBack;
import com.evrodor.boxble.listener.OTANotifyCallBack;
import com.evrodor.boxble.listener.OTAOrderCallBack;
import com.evrodor.boxble.listener.OnDeviceScanListener;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.listener.StatusCallBack;
import com.evrodor.boxble.utils.BLETools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Holds at most one GATT connection at a time, because connect closes any previous one before
 * opening a new one.
 */
public class BLEManager implements BLEOperater, BLEScaner {

	/** 当前连接的状态：断开 **/
	public static final int STATE_DISCONNECTED = 0;

	/** 当前连接的状态：正在连接 **/
	public static final int STATE_CONNECTING = STATE_DISCONNECTED + 1;

	/** 当前连接的状态：已经连接 **/
	public static final int STATE_CONNECTED = STATE_CONNECTING + 1;

	/** 启用notify的descriptor的uuid,应该是固定的值 **/
	private static final UUID CHARACTERISTIC_NOTIFY_DESCRIPTOR_UUID =
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final String TAG = BLEManager.class.getSimpleName();

	private Context ctx;

	private ConnectCallBack connectCallBack;

	private BluetoothManager mBluetoothManager;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * connect sets this to connecting, and only a successful connected callback sets it to
	 * connected. Any other state change sets it back to disconnected. sendOrder and sendOTAOrder
	 * refuse to write unless it is connected.
	 */
	private int curConnectionState = STATE_DISCONNECTED;

	/**
	 * True from the start of a scan until its timer fires or stopScanDevices runs;
	 * isScanningDevices returns it.
	 */
	private boolean mScanning = false;

	/**
	 * Timer for the scan in progress. startScanOnLowVersion cancels the previous one before
	 * scheduling a new one, and stopScanDevices cancels it when stopping early.
	 */
	private Timer scanTimer;

	/**
	 * The single live GATT client. It is null before connect, after close or recycle, and when
	 * connectGatt gives null; most operations return false or null while it is null.
	 */
	private BluetoothGatt mBluetoothGatt;

	private StatusCallBack statusCallBack;

	private OnDeviceScanListener onDeviceScanListener;

	private CharNotifyCallBack charNotifyCallBack;

	/**
	 * Command callbacks keyed by their cmd, compared case-insensitively. addCallBack keeps at most
	 * one per cmd, and an incoming value goes to the first callback whose cmd equals the value's
	 * second byte.
	 */
	private List<OrderCallBack> orderCallBacks = new ArrayList<>();

	/**
	 * When set, this receives every write confirmation and any changed value that neither the
	 * notify prefix nor an order callback claims.
	 */
	private OTAOrderCallBack orderCallBack_OTA;

	private OTANotifyCallBack notifyCallBack_OTA;

	private BoxNotifyCallBack boxNotifyCallBack;

	private BLEConfig config;

	/**
	 * Fetches the adapter at once through initialze, so mBluetoothAdapter is set before connect or
	 * a scan.
	 */
	public BLEManager(Context ctx, BLEConfig config) {
		this.ctx = ctx;
		this.config = config;
		initialze();
	}

	/**
	 * If a callback with the same cmd is already registered, the new one is dropped and the
	 * earlier one stays. For example, 'B2' after 'b2' keeps 'b2'.
	 */
	private void addCallBack(OrderCallBack callBack) {
		for (OrderCallBack orderCallBack : orderCallBacks) {
			if (TextUtils.equals(orderCallBack.getCmd().toLowerCase(), callBack.getCmd().toLowerCase())) {
				return;
			}
		}
		orderCallBacks.add(callBack);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
			Log.d(TAG, "onConnectionStateChange--status:" + status + "--newState:" + newState);
			// Only a success status paired with the connected state counts as connected. Every
			// other pair, including a failing status with connected, takes the disconnect branch.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				curConnectionState = STATE_CONNECTED;
				if (connectCallBack != null) {
					connectCallBack.onConnectSuccess();
				}
				// 延迟后再执行discoverService，设备处于配对中时不执行
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// The one-shot Timer cancels itself inside run, so its thread ends after
						// this single task.
						timer.cancel();
						// The field is read again when the task fires, so a close during the 500
						// ms wait skips discovery. A device that is still bonding gets no
						// discovery from this task.
						if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
							boolean discoverServices = mBluetoothGatt.discoverServices();
							if (!discoverServices && connectCallBack != null) {
								// 连接失败
								connectCallBack.onConnectFail();
							}
						}

					}
				};
				timer.schedule(task, 500);
			} else {
				// onConnectFail fires only when the link drops while still connecting. A link that
				// was already up reports only onDisconnect with the status code.
				if (curConnectionState == STATE_CONNECTING && newState == BluetoothGatt.STATE_DISCONNECTED) {
					if (connectCallBack != null) {
						connectCallBack.onConnectFail();
					}
				}
				if (statusCallBack != null) {
					statusCallBack.onDisconnect(status);
				}
				// 连接断开,将连接状态置0
				curConnectionState = STATE_DISCONNECTED;
				// refreshGatt runs before recycle because it invokes refresh on the live object,
				// and recycle sets that field to null.
				refreshGatt();
				recycle();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// statusCallBack hears of the connection only here, after discovery succeeds, not when
			// the link first comes up.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (connectCallBack != null) {
					connectCallBack.onFindServices(gatt.getServices());
				}
				if (statusCallBack != null) {
					statusCallBack.onConnectSuccess();
				}
			} else {
				if (connectCallBack != null) {
					connectCallBack.onFindServicesError();
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// A null value leaves hexString null. That fails the prefix test and matches no order
			// callback, so the value falls through to the OTA callback or the log.
			byte[] value = characteristic.getValue();
			String hexString = null;
			if (value != null) {
				hexString = BLETools.bytes2HexString(value);
			}
			// Values with the notify prefix are consumed here even when no box listener is set.
			// They never reach order or OTA callbacks.
			if (!TextUtils.isEmpty(hexString) && isNotifyMedTime(hexString)) {
				if (boxNotifyCallBack != null)
					boxNotifyCallBack.onReceiveNotify(hexString);
				return;
			}
			if (!orderCallBacks.isEmpty()) {
				OrderCallBack response = getCallBackByResponse(hexString);
				if (response != null) {
					response.onChange(characteristic);
					return;
				}
			}
			if (orderCallBack_OTA != null) {// 如果是为了升级盒子
				orderCallBack_OTA.onChange(characteristic);
			} else {
				Log.d(TAG, "onCharacteristicChanged——错过的信息：" + hexString);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Writes are routed by the bytes just written. A matching order callback and the OTA
			// callback each get onWrite independently, so one write can reach both.
			byte[] value = characteristic.getValue();
			String hexString = null;
			if (value != null) {
				hexString = BLETools.bytes2HexString(value);
			}
			if (!orderCallBacks.isEmpty()) {
				OrderCallBack callback = getCallBackByResponse(hexString);
				if (callback != null) {
					callback.onWrite(status, characteristic);
				}
			}
			if (orderCallBack_OTA != null) {// 如果是为了升级盒子
				orderCallBack_OTA.onWrite(status, characteristic);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor,
				int status) {
			// Both notify listeners hear the result of every descriptor write, whichever
			// characteristic it belonged to.
			if (charNotifyCallBack != null) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					charNotifyCallBack.onWriteDescriptorSuccess(descriptor);
				} else {
					charNotifyCallBack.onWriteDescriptorFail(descriptor);
				}
			}
			if (notifyCallBack_OTA != null) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					notifyCallBack_OTA.onWriteDescriptorSuccess(descriptor);
				} else {
					notifyCallBack_OTA.onWriteDescriptorFail(descriptor);
				}
			}
		};

	};

	/**
	 * Blocks for about one second first when any device was bonded. It returns false only when the
	 * Lollipop reflective path fails; the other paths return true whatever connectGatt gives.
	 */
	private boolean doConnect(BluetoothDevice bluetoothDevice) {
		// 连接之前先解绑所有已配对的设备
		removeAllBondedDevices();
		// shouldAutoConnect returns false, so connectGatt makes a direct connection attempt rather
		// than waiting in the background.
		boolean autoConnect = shouldAutoConnect();
		// On Lollipop and above, the four-argument connectGatt is looked up by reflection. A
		// missing method or an exception from the call itself makes this return false.
		if (isLollipopOrAbove()) {
			Method connect = null;
			try {
				connect = bluetoothDevice.getClass().getMethod("connectGatt", Context.class, boolean.class,
						BluetoothGattCallback.class, int.class);
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			}
			if (connect == null) {
				return false;
			}
			try {
				// TRANSPORT_LE makes a dual-mode device connect over low energy rather than
				// classic Bluetooth.
				mBluetoothGatt = (BluetoothGatt) connect.invoke(bluetoothDevice, ctx, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				return false;
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mBluetoothGatt = bluetoothDevice.connectGatt(ctx, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
		} else {
			mBluetoothGatt = bluetoothDevice.connectGatt(ctx, autoConnect, gattCallback);
		}
		return true;
	}

	/**
	 * Invokes the hidden no-argument refresh method by reflection and returns its result. A null
	 * GATT, a missing method or a failing call all give false.
	 */
	private boolean refreshGatt() {
		try {
			Method refresh = null;
			if (mBluetoothGatt != null) {
				refresh = mBluetoothGatt.getClass().getMethod("refresh");
			}
			if (refresh != null) {
				return (boolean) refresh.invoke(mBluetoothGatt);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Cancels any earlier scan timer, schedules a stop after config's SCAN_PERIOD milliseconds,
	 * then starts the legacy LE scan and reports onScanStart.
	 */
	private synchronized void startScanOnLowVersion(final OnDeviceScanListener deviceScanListener) {
		onDeviceScanListener = deviceScanListener;
		if (scanTimer != null) {
			scanTimer.cancel();
		}
		final Timer timer = new Timer();
		TimerTask scanTimerTask = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				synchronized (BLEManager.this) {
					// The task checks, under the same lock, that its listener is still current. A
					// scan that was restarted or stopped before expiry is therefore not stopped or
					// reported finished a second time.
					if (onDeviceScanListener != deviceScanListener) return;
					mScanning = false;
					mBluetoothAdapter.stopLeScan(onDeviceScanListener.getCallback_LowVersion());
					onDeviceScanListener.onScanFinish();
					onDeviceScanListener = null;
				}
			}
		};
		scanTimer = timer;
		scanTimer.schedule(scanTimerTask, config.getSCAN_PERIOD());
		mScanning = true;
		mBluetoothAdapter.startLeScan(onDeviceScanListener.getCallback_LowVersion());
		onDeviceScanListener.onScanStart();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startScanOnNewVersion(final OnDeviceScanListener deviceScanListener) {
		onDeviceScanListener = deviceScanListener;
		mBluetoothAdapter.getBluetoothLeScanner().startScan(deviceScanListener.getCallback_NewVersion());
		onDeviceScanListener.onScanStart();
		TimerTask scanTimerTask = new TimerTask() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void run() {
				mScanning = false;
				mBluetoothAdapter.getBluetoothLeScanner().stopScan(deviceScanListener.getCallback_NewVersion());
				onDeviceScanListener.onScanFinish();
				onDeviceScanListener = null;
			}
		};
		scanTimer = new Timer();
		scanTimer.schedule(scanTimerTask, config.getSCAN_PERIOD());
		mScanning = true;
	}

	/**
	 * Invokes the hidden removeBond by reflection. Any exception, including unboxing a null
	 * result, gives false.
	 */
	private boolean unpairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass().getMethod("removeBond");
			return (Boolean) m.invoke(device);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	@CheckResult
	@Override
	public boolean connect(String psw, String address, ConnectCallBack callBack) {
		if (mBluetoothAdapter == null) {
			return false;
		}
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		// Fetches the adapter again from the system service, replacing the one obtained by
		// initialze.
		mBluetoothAdapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(address);
		if (remoteDevice == null) {
			return false;
		}
		// Set before doConnect so gattCallback sees the connecting state when the first state
		// change arrives. It is reset if the attempt could not start.
		curConnectionState = STATE_CONNECTING;
		if (!doConnect(remoteDevice)) {
			curConnectionState = STATE_DISCONNECTED;
			return false;
		}
		// Stored only after doConnect succeeds, so a failed attempt leaves the earlier
		// connectCallBack in place.
		connectCallBack = callBack;
		if (connectCallBack != null) {
			connectCallBack.onConnectting();
		}
		if (statusCallBack != null) {
			statusCallBack.onConnectting();
		}
		return true;
	}

	/**
	 * Blocks the calling thread for one second after requesting bonding. The result says only
	 * whether the request was accepted, not whether bonding finished. Before KitKat the hidden
	 * createBond is called by reflection.
	 */
	public boolean createBond(BluetoothDevice device) {
		boolean bondResult;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			bondResult = device.createBond();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			try {
				Method createBondMethod = device.getClass().getMethod("createBond");
				bondResult = (Boolean) createBondMethod.invoke(device);
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
				bondResult = false;
			}
		}
		return bondResult;
	}

	/**
	 * Asks the GATT to disconnect without closing it. The state change that follows then runs
	 * refreshGatt and recycle.
	 */
	public boolean disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			return true;
		}
		return false;
	}

	public OrderCallBack getCallBackByResponse(String hexString) {
		// The command key is the second byte of the value, so a value with hex "A1B2C3" is matched
		// as "B2". A null hexString or one shorter than four characters matches no callback.
		if (hexString == null || hexString.length() < 4) {
			return null;
		}
		String cmdStr = hexString.substring(2, 4);
		OrderCallBack callback = null;
		// The first match in registration order wins.
		for (int i = 0; i < orderCallBacks.size(); i++) {
			OrderCallBack orderCallBack = orderCallBacks.get(i);
			if (TextUtils.equals(cmdStr.toLowerCase(), orderCallBack.getCmd().toLowerCase())) {
				callback = orderCallBack;
				break;
			}
		}
		return callback;
	}

	/**
	 * Returns null when there is no GATT, or when the service or the characteristic is not among
	 * the discovered services.
	 */
	public BluetoothGattCharacteristic getCharactisticsByUUID(UUID serviceUuid, UUID characteristicUuid) {
		if (mBluetoothGatt != null) {
			BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
				if (characteristic != null) {
					return characteristic;
				}
			}
		}
		return null;
	}

	/**
	 * Fetches a fresh adapter on each call instead of reusing mBluetoothAdapter.
	 */
	public BluetoothAdapter getNewBTAdapter() {
		BluetoothManager manager = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE));
		return manager.getAdapter();
	}

	@Override
	public UUID getOTAReadCharacteristicUUID() {
		return config.getReadOTAUUID();
	}

	@Override
	public UUID getOTAWriteCharacteristicUUID() {
		return config.getWriteOTAUUID();
	}

	@Override
	public UUID getReadCharacteristicUUID() {
		return config.getReadUUID();
	}

	@Override
	public UUID getServiceUUID() {
		return config.getCurServiceUUID();
	}

	@Override
	public UUID getWriteCharacteristicUUID() {
		return config.getWriteUUID();
	}

	public void initialze() {
		mBluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	@CheckResult
	@Override
	public boolean isExistService(UUID serviceUuid) {
		if (mBluetoothGatt != null) {
			BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
			if (service != null) {
				return true;
			}
		}
		return false;
	}

	public boolean isLollipopOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Case-sensitive prefix test against config's notify prefix. hexString must be non-null;
	 * onCharacteristicChanged checks that before calling.
	 */
	public boolean isNotifyMedTime(String hexString) {
		return hexString.startsWith(config.getNormalNotifyPrefix());
	}

	/**
	 * 获取设备是否正在扫描状态
	 *
	 * @return true：正在扫描，false：已停止扫描
	 */
	@Override
	public boolean isScanningDevices() {
		return mScanning;
	}

	/**
	 * Returns null before discovery, or when config's current service was not discovered.
	 */
	@Override
	public List<BluetoothGattCharacteristic> loadCurServiceCharacteristic() {
		if (mBluetoothGatt != null) {
			BluetoothGattService service = mBluetoothGatt.getService(getServiceUUID());
			if (service != null) {
				List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
				return characteristics;
			}
		}
		return null;
	}

	@Override
	public List<BluetoothGattCharacteristic> loadServiceCharacteristic(UUID serviceUuid) {
		if (mBluetoothGatt != null) {
			BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
			if (service != null) {
				List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
				return characteristics;
			}
		}
		return null;
	}

	@Override
	public List<BluetoothGattService> loadServices() {
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

	public void logAllBondList(Set<BluetoothDevice> bondList) {
		for (BluetoothDevice bluetoothDevice : bondList) {
			Log.d(TAG, "logAllBondList: " + bluetoothDevice.getAddress() + "--" + bluetoothDevice.getName() + "--"
					+ bluetoothDevice.getBondState());
		}
	}

	/**
	 * Returns false when there is no GATT, the characteristic is null or it lacks the read
	 * property; otherwise it returns whether the read was queued. onCharacteristicRead only calls
	 * the superclass, so no listener receives the result.
	 */
	@Override
	public final boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null || characteristic == null) {
			return false;
		}

		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
			return false;
		}
		return mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Calls disconnect and then close, so the GATT is released and the field ends null.
	 * gattCallback also calls this after every disconnect.
	 */
	@Override
	public void recycle() {
		disconnect();
		close();
		mBluetoothGatt = null;
	}

	public void removceCharNotifyCallBack() {
		charNotifyCallBack = null;
	}

	public void removceOTANotifyCallBack() {
		notifyCallBack_OTA = null;
	}

	/**
	 * Unbonds every bonded device, not only the connection target. It then waits one second before
	 * reading the bonded set again so the log shows the result; with nothing bonded it skips the
	 * wait.
	 */
	public void removeAllBondedDevices() {
		BluetoothAdapter btAdapter = getNewBTAdapter();
		Set<BluetoothDevice> bondList = btAdapter.getBondedDevices();
		if (bondList.isEmpty()) {
			Log.d(TAG, "before removeAllBondedDevices: no bond devices");
		} else {
			Log.d(TAG, "before removeAllBondedDevices: " + bondList.size());
			logAllBondList(bondList);
		}
		if (!bondList.isEmpty()) {
			for (BluetoothDevice bluetoothDevice : bondList) {
				boolean remove = unpairDevice(bluetoothDevice);
				Log.d(TAG, "logAllBondList: " + bluetoothDevice.getAddress() + "--" + bluetoothDevice.getName() + "--"
						+ bluetoothDevice.getBondState() + "--remove result:" + remove);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bondList = getNewBTAdapter().getBondedDevices();
		if (bondList.isEmpty()) {
			Log.d(TAG, "after removeAllBondedDevices: no bond devices");
		} else {
			Log.d(TAG, "after removeAllBondedDevices: " + bondList.size());
			logAllBondList(bondList);
		}
	}

	public void removeConnectCallBack() {
		connectCallBack = null;
	}

	public void removeOTAOrderCallBack() {
		orderCallBack_OTA = null;
	}

	/**
	 * First removes by equals. If that finds nothing, it removes the first callback whose cmd
	 * matches case-insensitively. Returns false for an empty list or when nothing matches.
	 */
	public boolean removeOrderCallBack(OrderCallBack orderCallBack) {
		if (!(orderCallBacks.isEmpty())) {
			if (!orderCallBacks.remove(orderCallBack)) {
				int index = -1;
				for (int i = 0; i < orderCallBacks.size(); i++) {
					OrderCallBack callBack = orderCallBacks.get(i);
					if (TextUtils.equals(orderCallBack.getCmd().toLowerCase(), callBack.getCmd().toLowerCase())) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					OrderCallBack remove = orderCallBacks.remove(index);
					return (remove != null) ? true : false;
				}
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean sendOTAOrder(UUID uuid, byte[] value, OTAOrderCallBack orderCallBack) {
		boolean writeRet = false;
		BluetoothGatt bluetoothGatt = mBluetoothGatt;
		if (curConnectionState != STATE_CONNECTED || bluetoothGatt == null) {
			return writeRet;
		}
		BluetoothGattCharacteristic characteristic = getCharactisticsByUUID(config.getCurServiceUUID(), uuid);
		if (characteristic != null) {
			characteristic.setValue(value);
			writeRet = writeOTACharacteristic(characteristic, orderCallBack);
		}
		return writeRet;
	}

	@Override
	public boolean sendOrder(UUID uuid, byte[] value, OrderCallBack orderCallBack) {
		boolean writeRet = false;
		BluetoothGatt bluetoothGatt = mBluetoothGatt;
		if (curConnectionState != STATE_CONNECTED || bluetoothGatt == null) {
			return writeRet;
		}

		BluetoothGattCharacteristic characteristic = getCharactisticsByUUID(config.getCurServiceUUID(), uuid);
		if (characteristic != null) {
			characteristic.setValue(value);
			writeRet = writeCharacteristic(characteristic, orderCallBack);
		}
		return writeRet;
	}

	/**
	 * 启用Notify 服务
	 */
	@Override
	public boolean setCharacteristicNotify(CharNotifyCallBack callBack) {
		boolean isSuccess = false;
		BluetoothGatt bluetoothGatt = mBluetoothGatt;
		if (bluetoothGatt == null) {
			return isSuccess;
		}
		BluetoothGattService service = bluetoothGatt.getService(getServiceUUID());
		if (service == null) {
			return isSuccess;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(getReadCharacteristicUUID());
		// When the read characteristic is missing, false is returned and callBack hears nothing.
		if (characteristic != null) {
			isSuccess = bluetoothGatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(CHARACTERISTIC_NOTIFY_DESCRIPTOR_UUID);
			if (bluetoothGattDescriptor != null) {
				bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				isSuccess = bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
			}
			// callBack is stored only on success, and onFail is delivered straight to the
			// argument.
			if (isSuccess) {
				this.charNotifyCallBack = callBack;
				charNotifyCallBack.onStart();
			} else {
				callBack.onFail();
			}
		}
		return isSuccess;
	}

	public void setConnectStatusListener(StatusCallBack callBack) {
		statusCallBack = callBack;
	}

	public void setDeviceNotifyCallBack(BoxNotifyCallBack callBack) {
		boxNotifyCallBack = callBack;
	}

	@Override
	public boolean setOTACharacteristicNotify(OTANotifyCallBack callBack) {
		boolean isSuccess = false;
		BluetoothGatt bluetoothGatt = mBluetoothGatt;
		if (bluetoothGatt == null) {
			return isSuccess;
		}
		BluetoothGattService service = bluetoothGatt.getService(getServiceUUID());
		if (service == null) {
			return isSuccess;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(getOTAReadCharacteristicUUID());
		if (characteristic != null) {
			BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(CHARACTERISTIC_NOTIFY_DESCRIPTOR_UUID);
			if (bluetoothGattDescriptor != null) {
				bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
			}
			isSuccess = bluetoothGatt.setCharacteristicNotification(characteristic, true);
			if (isSuccess) {
				this.notifyCallBack_OTA = callBack;
				notifyCallBack_OTA.onStart();
			} else {
				callBack.onFail();
			}
		}
		return isSuccess;
	}

	@Override
	public boolean shouldAutoConnect() {
		return false;
	}

	/**
	 * 开始进行设备扫描，在配置的扫描时长后结束
	 */
	@Override
	public void startScanDevices(final OnDeviceScanListener deviceScanListener) {
		startScanOnLowVersion(deviceScanListener);
	}

	@Override
	public synchronized void stopScanDevices() {
		if (mScanning && onDeviceScanListener != null) {
			mBluetoothAdapter.stopLeScan(onDeviceScanListener.getCallback_LowVersion());
			onDeviceScanListener.onScanFinish();
			scanTimer.cancel();
			onDeviceScanListener = null;
		}
		mScanning = false;
	}

	@Override
	public final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, OrderCallBack orderCallBack) {
		if (mBluetoothGatt == null || characteristic == null) {
			return false;
		}
		// Check characteristic property
		final int properties = characteristic.getProperties();
		if ((properties
				& (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0) {
			return false;
		}
		addCallBack(orderCallBack);
		orderCallBack.onStart();
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	@Override
	public boolean writeOTACharacteristic(BluetoothGattCharacteristic characteristic, OTAOrderCallBack orderCallBack) {
		boolean result = false;
		BluetoothGatt bluetoothGatt = mBluetoothGatt;
		if (bluetoothGatt == null || characteristic == null) {
			return result;
		}
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		this.orderCallBack_OTA = orderCallBack;
		orderCallBack.onStart();
		result = bluetoothGatt.writeCharacteristic(characteristic);
		return result;
	}
}
