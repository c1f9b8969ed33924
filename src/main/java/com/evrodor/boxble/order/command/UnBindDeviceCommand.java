/*
 * Sends an unbind order, built from a bind code, to the device as one or more packets, one at a
 * time, on the write characteristic. The device acknowledges each packet on the read
 * characteristic. An ack that matches the order type but does not start with "1104" triggers the
 * next packet. A reply starting with "1104" ends the command with success or failure. Every ending
 * path reports to the listener and calls removeOrderCallBack, which also stops the base class
 * timeout.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class UnBindDeviceCommand extends BaseCommand {

  private static final String TAG = UnBindDeviceCommand.class.getSimpleName();
  private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;

  public UnBindDeviceCommand(String bindCode,
      CommandListener<Boolean> commandListener) {
    super(commandListener, DingOrderSupport.getUnBindDeviceOrder(bindCode));
  }

  //固件端的回复数据格式  只作兼容判断
  private boolean isDeBindOrder(String response){
    return response.startsWith("1104");
  }

  private boolean isSuccess(String response){
    return response.startsWith("110401");
  }

  /**
   * Packets still to send, refilled by startSendOrder and drained from the front as each ack
   * arrives.
   */
  private ArrayList<byte[]> dataPkgs = new ArrayList<>();

  /**
   * Each packet is written at most twice. Only when both sendOrder calls return false does it
   * report ERROR_SENDFAIL and release the callback and timer.
   */
  private void sendOrderPkg(byte[] datapkg) {
    //第一次发送失败时再重新发送一次
    if (!getBleManager().sendOrder(tagUUID, datapkg, orderCallBack) && !getBleManager().sendOrder(tagUUID, datapkg, orderCallBack)) {
      getCommandListener().onFail(CommandListener.ERROR_SENDFAIL);
      removeOrderCallBack();
    }
  }

  /**
   * The order must hold at least one packet, since remove(0) on an empty list throws.
   */
  private void startSendOrder() {
    dataPkgs.clear();
    dataPkgs.addAll(order.getValues());
    sendOrderPkg(dataPkgs.remove(0));
  }

  @Override public void execute(BLEManager bleManager) {
    super.execute(bleManager);
    startSendOrder();
  }

  @Override public OrderCallBack getOrderCallBack() {
    return new OrderCallBack(order.getOrderType()) {
      @Override public void onChange(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
          String response = BLETools.bytes2HexString(characteristic.getValue());
          Log.d(TAG, "onChange: " + response);

          // A reply whose hex characters 2-3 don't match the order type is ignored, leaving the
          // timeout to end the command.
          if (validateCMD(order.getOrderType(), response)) {
            //应答正确 判断是解绑应答 还是还需要发送下一个包的应答
            if(isDeBindOrder(response)) {
              // For example, "110401..." reports true, while "110400..." reports ERROR_UNKNOW.
              if (isSuccess(response)) {
                getCommandListener().onSuccess(true);
              } else {
                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
              }
              removeOrderCallBack();
            }else{
              //不是解绑应答 就是下一个包的应答  发送
              if(!dataPkgs.isEmpty()){
                sendOrderPkg(dataPkgs.remove(0));
              }else{
                // An ack that arrives when no packets are left to send is reported as a data
                // error.
                getCommandListener().onFail(CommandListener.ERROR_DATAERROR);
                removeOrderCallBack();
              }
            }
          }
        }
      }

      @Override public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(tagUUID)) {
          String response = BLETools.bytes2HexString(characteristic.getValue());
          Log.d(TAG, "onWrite: 成功写入:" + response);
        }
      }

      @Override public void onFail() {
        getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
        removeOrderCallBack();
      }

      @Override public void onStart() {
        getCommandListener().onStart();
      }
    };
  }
}
