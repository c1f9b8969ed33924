/*
 * Shows a bottom-anchored dialog with one non-cyclic wheel over a list of strings and returns the
 * chosen string to a listener. The caller passes the list and a starting index through setData,
 * which stores them in the fragment arguments. onViewCreated binds the views, moves the wheel to
 * the stored index and lets initData attach the list. Submit looks up the wheel's position in that
 * same list and then dismisses.
 */
package com.evrodor.dingbox.view.WheelView;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrodor.dingbox.R;

import java.util.ArrayList;

public class CustomDataPickDialog extends DialogFragment implements View.OnClickListener {

    public static final String DATA_LIST = "dataList";
    public static final String MED_PLAN_KEY = "medPlanKey";
    public static final String SELECT_INDEX = "selectIndex";
    private WheelView wheelView;
    private ArrayList<String> dataList;
    private TextView btnCancel;
    private TextView btnSubmit;
    private CustomDataListener customDataListener; //自定义接口

    /**
     * An empty arguments Bundle lets setData store values before the dialog is shown.
     */
    public CustomDataPickDialog() {
        setArguments(new Bundle());
    }

    private void initData() {
        if (getView() != null) {
            //noinspection unchecked
            dataList = (ArrayList<String>) getArguments().getSerializable(DATA_LIST);
            wheelView.setAdapter(new ArrayWheelAdapter(dataList));
            //禁止循环
            wheelView.setCyclic(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCancel) {
            dismiss();
        } else if (view.getId() == R.id.btnSubmit) {
            //数据返回
            if (customDataListener != null&&dataList!=null) {
                customDataListener.stringSelect(dataList.get(wheelView.getCurrentItem()));
            }
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_custom_data_pick, container, false);
    }

    @Override
    public void onDestroyView() {
        wheelView.setOnItemSelectedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnCancel = (TextView) view.findViewById(R.id.btnCancel);
        btnSubmit = (TextView) view.findViewById(R.id.btnSubmit);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        // The stored index is applied here only, before initData sets the adapter. A later setData
        // on a shown dialog therefore replaces the items without moving the wheel, and getInt
        // yields 0 when no index was stored.
        wheelView.setCurrentItem(getArguments().getInt(SELECT_INDEX));
        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        initData();
    }

    /**
     * 对外的选择回调接口
     */
    public interface CustomDataListener {
        /**
         * 对外接口
         *
         * @param selectStr
         */
        public void stringSelect(String selectStr);
    }

    public void setCustomDataListener(CustomDataListener customDataListener) {
        this.customDataListener = customDataListener;
    }

    /**
     * 设置数据并刷新
     *
     * @param dataList
     * @param selectIndex
     */
    public void setData(ArrayList<String> dataList, int selectIndex) {
        // Both values live in the arguments, so they are read again whenever the view is
        // recreated.
        getArguments().putSerializable(DATA_LIST, dataList);
        getArguments().putInt(SELECT_INDEX,selectIndex);
        if (getView() != null) {
            initData();
        }
    }

}
