/*
 * Timer task that ends a BLEManager scan, reports onScanStop and clears the listener.
 */
package cn.lorvezo.boxble;

import java.util.TimerTask;

class ScanTimeoutTask extends TimerTask {
    BLEManager parent;

    @Override
    public void run() {
        parent.scanning = false;
        parent.bluetoothAdapter.stopLeScan(parent.scanListener.getScanCallback());
        parent.scanListener.onScanStop();
        parent.scanListener = null;
    }
}
