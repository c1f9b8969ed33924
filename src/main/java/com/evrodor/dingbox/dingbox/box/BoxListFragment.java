/*
 * Shows the boxes passed in through the arguments as a list and routes a tapped box either to a
 * firmware update or to binding. newInstance stores the list in the arguments, and initData reads
 * it back and builds the adapter. Each row is coloured by position, and only the first row shows
 * the tips layout. A tap opens ForceUpdateActivity when the box's firmware version is below 9;
 * otherwise it adds a BoxBindFragment into the search-bind container. Destroying the fragment
 * sends a broadcast with a fixed action.
 */
package com.evrodor.dingbox.dingbox.box;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.adapterbase.RecyclerAdapter;
import com.evrodor.dingbox.base.adapterbase.RecyclerAdapterHelper;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;

import java.io.Serializable;
import java.util.List;

/**
 * 盒子列表页面
 */
public class BoxListFragment extends BaseFragment {

  private ImageView mBack;
  private TextView mTvTitle;
  private View mTopBar;
  private RecyclerView mRecyclerView;
  private RecyclerAdapter mAdapter;
  private List<BoxInfo> mDatas;// 盒子列表数据
  public static final String DATA_KEY = "data_key";
  private static final String TAG = "BoxListFragment";

  /**
   * The list is cast to Serializable, so the caller must pass a Serializable implementation such
   * as ArrayList; any other List throws ClassCastException here.
   */
  public static BoxListFragment newInstance(List<BoxInfo> boxinfos) {
    BoxListFragment fragment = new BoxListFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable(DATA_KEY, (Serializable) boxinfos);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public int getLayoutID() {
    return R.layout.ding_fragment_box_list;
  }

  /**
   * Uses mRecyclerView, so initViews must already have run and assigned it.
   */
  @Override public void initData() {
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    Bundle bundle = getArguments();
    // An unchecked cast back to the list stored by newInstance; the adapter and the click handler
    // below share this same list.
    mDatas = (List<BoxInfo>) bundle.getSerializable(DATA_KEY);

    mAdapter = new RecyclerAdapter<BoxInfo>(getActivity(), R.layout.ding_item_box_list, mDatas) {
      @Override protected void convert(RecyclerAdapterHelper helper, final BoxInfo item, int pos) {
        // Alternates icons by position: rows 0, 2 and 4 get the blue icon, and rows 1, 3 and 5 get
        // the green one.
        if (pos % 2 == 0) {
          helper.setImageResource(R.id.item_box_list_image, R.drawable.ding_box_list_icon_blue);
        } else {
          helper.setImageResource(R.id.item_box_list_image, R.drawable.ding_box_list_icon_green);
        }

        // The tips layout shows on row 0 only; the GONE branch resets recycled views that earlier
        // held row 0.
        if (pos == 0) {
          helper.setVisible(R.id.item_box_list_tipslayout, View.VISIBLE);
        } else {
          helper.setVisible(R.id.item_box_list_tipslayout, View.GONE);
        }

        helper.setText(R.id.item_box_list_tv_mac_address,
            getString(R.string.ding_boxlist_address, item.getSimpleBoxAddress()));
        helper.setText(R.id.item_box_list_tv_mac_name, item.getBoxName());
        // Runs on every bind, so a recycled view's listener is replaced with one for its current
        // item.
        helper.getItemView().setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            // For example, firmware version 8 opens the forced update, while 9 or higher goes to
            // binding.
            if (null != item && item.getExtraInfo().getFirmwareVersion() < 9) {//固件版本低于9时进入强制升级页面
              ForceUpdateActivity.launch(getActivity(), item);
            } else {
              // Looks the box up by the holder's adapter position at click time, not by the pos
              // captured during binding.
              addFragment(R.id.ding_searchbindactivity_framelayout,
                  BoxBindFragment.newInstance(mDatas.get(helper.getAdapterPosition()), false));
            }
          }
        });
      }
    };
    mRecyclerView.setAdapter(mAdapter);
  }

  @Override public void initViews(View root) {
    mTopBar = root.findViewById(R.id.rl_topbar);
    mBack = (ImageView) root.findViewById(R.id.iv_back);
    mTvTitle = (TextView) root.findViewById(R.id.tv_title);
    mRecyclerView = (RecyclerView) root.findViewById(R.id.box_list_recyclerview);

    mBack.setImageResource(R.drawable.ding_back_selector);

    mTopBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
    mTvTitle.setTextColor(getResources().getColor(R.color.ding_textcolor_black_style2));
    mTvTitle.setText(getString(R.string.ding_find_box));

    // Wires the back button once the views exist.
    setClickListener();
  }

  private void setClickListener() {
    mBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ((BaseActivity) getActivity()).onBackPressed();
      }
    });
  }

  @Override public void showBTOpen() {
  }

  @Override public void showBTNotOpen() {
  }

  @Override public void showNetNoConnect() {
  }

  @Override public void showNetConnected() {
  }

  @Override public void showDeviceNoConnect() {
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Sends a broadcast on each destroy, carrying only this action string and no extras.
    getActivity().sendBroadcast(new Intent("lorvezo.intent.action.search"));
  }

  @Override public void onStop() {
    super.onStop();
  }
}
