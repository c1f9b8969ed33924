/*
 * Base class for screens that react to Bluetooth and network changes. onViewCreated first
 * registers a receiver on the host activity for Bluetooth on/off and connectivity broadcasts. It
 * then runs the subclass's initViews and initData, then an initial status check. Each change is
 * routed to one of the abstract show* hooks. Rx subscriptions handed in through addRxSubscription
 * are kept in a list. onDestroyView unregisters the receiver and unsubscribes them.
 */
package com.evrodor.dingbox.base.uibase.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.rxbase.RxSubInterface;
import com.evrodor.dingbox.util.dingbox.NetUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public abstract class BaseFragment extends Fragment implements RxSubInterface {
  private String TAG = getClass().getSimpleName();

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // attachToRoot is false, so the container only supplies layout params, and the fragment
    // manager does the attaching.
    return inflater.inflate(getLayoutID(),container,false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Broadcasts are delivered on the main thread, the same thread as this method. No show* hook
    // can fire until initViews and initData have finished.
    register();
    initViews(view);
    initData();
    initFragment();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    unRegister();
    unRxSubscribe();
  }

  //蓝牙和网络状态的广播接收者
  private BroadcastReceiver homeReceiver =new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){//蓝牙开关状态变化
        // A missing extra falls back to ERROR, and the intermediate TURNING_ON/TURNING_OFF states
        // match no case, so they are ignored.
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)){
          case BluetoothAdapter.STATE_OFF:
            showBTNotOpen();
            break;
          case BluetoothAdapter.STATE_ON:
            showBTOpen();
            // After Bluetooth turns on, a not-connected prompt is shown only if all of these hold:
            // a default box with a non-empty address is stored, the service exists, and the
            // service is neither connected nor connecting. A null service shows nothing.
            BoxInfo dbBoxData =
                BoxDBController.getInstance(getActivity()).getDefaultDBBoxData();
            if (dbBoxData != null && !TextUtils.isEmpty(dbBoxData.getBoxAddress())){
              DingBoxService boxService =
                  BoxManager.getInstance(getActivity()).getBoxService();
              if (boxService != null && !boxService.isConnectted() &&
                  !boxService.isConnectting()){
                showDeviceNoConnect();
              }
            }
            break;
        }
      }else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){//网络状态变化
        if (NetUtil.checkNetValid(context)) {
          showNetConnected();
        } else {
          showNetNoConnect();
        }
      }
    }
  };

  private void initFragment() {
    // At most one prompt is shown at start. With no network, the Bluetooth state is not checked.
    // With both available, no hook is called.
    if (!NetUtil.netAvailable(getActivity())) {
      this.showNetNoConnect();
    } else if (!BLESupportChecker.checkBlueToothEnable()) {
      this.showBTNotOpen();
    }
  }

  private void register() {
    if (getActivity() != null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      // Registered on the activity, so unRegister in onDestroyView must run against the same
      // activity to release it.
      getActivity().registerReceiver(this.homeReceiver, intentFilter);
    }
  }

  private void unRegister() {
    if (getActivity() != null) {
      getActivity().unregisterReceiver(this.homeReceiver);
    }
  }

  /**
   * Uses the activity's fragment manager, not the child manager. Because the transaction is on the
   * back stack, pressing back removes the added fragment.
   */
  public void addFragment(int containerViewId,BaseFragment fragment){
    if (getActivity() != null) {
      getActivity().getSupportFragmentManager().beginTransaction()
          .add(containerViewId,fragment)
          .addToBackStack(null)
          .commit();
    }
  }

  public void replaceChildFragment(int containerViewId,BaseFragment fragment){
    if (getActivity() != null) {
      // Unlike addFragment, this swaps content inside this fragment's own child container.
      getChildFragmentManager().beginTransaction()
          .replace(containerViewId,fragment)
          .addToBackStack(null)
          .commit();
    }
  }

  public abstract int getLayoutID();
  public abstract void initViews(View view);
  public abstract void initData();
  public abstract void showBTOpen();
  public abstract void showBTNotOpen();
  public abstract void showDeviceNoConnect();
  public abstract void showNetConnected();
  public abstract void showNetNoConnect();


  /**
   * RX相关
   **/
  private List<Subscription> subscriptions;

  @Override public void addRxSubscription(Subscription subscription) {
    if (subscriptions == null) subscriptions = new ArrayList<>();
    subscriptions.add(subscription);
  }

  @Override public void unRxSubscribe() {
    if (subscriptions == null) {
      return;
    }
    // Null or already-finished entries are skipped. Entries stay in the list, so a repeated call
    // finds them unsubscribed and does nothing.
    for (Subscription subscription : subscriptions) {
      if (subscription != null && !subscription.isUnsubscribed()) {
        subscription.unsubscribe();
      }
    }
  }
}
