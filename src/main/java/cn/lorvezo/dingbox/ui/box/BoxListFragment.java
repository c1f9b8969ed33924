/*
 * Lists the found boxes by MAC address and lets the user pick one to bind. newInstance puts the
 * box list into the arguments, and initView styles the toolbar and wires the back button. initData
 * builds a RecyclerView adapter over that list, and tapping a row replaces this screen with a
 * BoxBindFragment in the search activity's frame. onDestroy broadcasts the search action every
 * time it runs.
 */
package cn.lorvezo.dingbox.ui.box;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.baseWidget.RecyclerAdapter;
import cn.lorvezo.dingbox.common.baseWidget.RecyclerAdapterHelper;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.ui.base.BaseActivity;
import cn.lorvezo.dingbox.ui.base.BaseFragment;

import java.io.Serializable;
import java.util.List;

public class BoxListFragment extends BaseFragment {

    private View toolbarLayout;
    private ImageView backButton;
    private TextView titleView;

    private RecyclerView recyclerView;
    private List<BoxInfo> boxList;
    private RecyclerAdapter boxAdapter;

    public static BoxListFragment newInstance(List<BoxInfo> boxInfoList) {

        BoxListFragment fragment = new BoxListFragment();

        Bundle data = new Bundle();
        // The cast throws ClassCastException if the list implementation is not Serializable.
        data.putSerializable("data_key", (Serializable) boxInfoList);
        fragment.setArguments(data);

        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_box_list;
    }

    @Override
    public void initView(View view) {
        toolbarLayout = view.findViewById(R.id.rl_topbar);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        recyclerView = (RecyclerView) view.findViewById(R.id.box_list_recyclerview);

        backButton.setImageResource(R.drawable.ding_back_blue_icon);
        toolbarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
        titleView.setTextColor(Color.parseColor("#ffffff"));
        titleView.setText(getString(R.string.ding_find_box));
        bindClickListeners();
    }

    @Override
    public void initData() {
        // Fixed size means changes to the adapter's contents do not change the RecyclerView's own
        // dimensions.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // This unchecked cast gets back the list stored by newInstance and backs the adapter
        // directly.
        boxList = (List<BoxInfo>) getArguments().getSerializable("data_key");
        boxAdapter = new RecyclerAdapter<BoxInfo>(getActivity(), R.layout.ding_item_box_list, boxList) {
            @Override
            protected void convert(RecyclerAdapterHelper helper, final BoxInfo info, int position) {
                // Each row shows only the box address, and the whole row layout is clickable.
                helper.setText(R.id.item_box_list_tv_mac_address, info.getBoxAddress());
                helper.setOnClickListener(R.id.item_box_list_layout, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The refresh flag is false here because this fragment already sends the
                        // search broadcast unconditionally in onDestroy().
                        replaceFragment(R.id.ding_searchbindactivity_framelayout, BoxBindFragment.newInstance(info, false));
                    }
                });
            }
        };
        recyclerView.setAdapter(boxAdapter);

    }

    @Override
    public void onStop() {
        // Only delegates to the superclass and adds no behavior.
        super.onStop();
    }

    private void bindClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).goBack();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike BoxBindFragment, this broadcast has no flag and is sent on every destroy.
        getActivity().sendBroadcast(new Intent("lorvezo.intent.action.search"));
    }
}
