/*
 * Shows a bottom-anchored dialog with two linked wheels and returns both chosen names to a
 * listener: a parent list of provinces and a child list of the chosen province's cities. The data
 * arrives as a Districts object, Gson-mapped JSON plus optional preselected names; setData stores
 * it in the fragment arguments and initData reads it once the view exists. Turning the parent
 * wheel swaps in that province's city list and resets the child to its first entry. Submit reads
 * both positions and looks up the city list again from the parent position.
 */
package com.evrodor.dingbox.view.WheelView;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomDoubleDataPickDialog extends DialogFragment implements View.OnClickListener {

    public static final String DATA_LIST = "dataList";
    public static final String MED_PLAN_KEY = "medPlanKey";
    private WheelView dataParentWheelView;
    private WheelView dataSonWheelView;
    private TextView btnCancel;
    private TextView btnSubmit;
    private CustomDataListener customDataListener; //自定义接口
    private Districts districts;

    /**
     * Empty arguments Bundle so setData works before the dialog is shown.
     */
    public CustomDoubleDataPickDialog() {
        setArguments(new Bundle());
    }

    private void initData() {
        if (getView() != null) {
            // Requires setData first; with nothing stored this yields null and the next line
            // throws.
            districts = (Districts) getArguments().getSerializable(DATA_LIST);
            dataParentWheelView.setAdapter(new ArrayWheelAdapter(districts.getAllProvinceStr()));
            dataParentWheelView.setCurrentItem(districts.getSelectedProvinceIndex());
            dataSonWheelView.setAdapter(new ArrayWheelAdapter(districts.getSelectSonData()));
            // getSelectSonIndex can return -1 when the preselected city is not among the selected
            // province's cities.
            dataSonWheelView.setCurrentItem(districts.getSelectSonIndex());

            dataParentWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // Resetting to 0 keeps the child position inside the new city list, whatever
                    // its length.
                    dataSonWheelView.setAdapter(new ArrayWheelAdapter(districts.getSonDataByProvinceIndex(index)));
                    dataSonWheelView.setCurrentItem(0);
                }
            });

            //禁止循环
            dataParentWheelView.setCyclic(false);
            dataSonWheelView.setCyclic(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCancel) {
            dismiss();
        } else if (view.getId() == R.id.btnSubmit) {
            //数据返回
            if (customDataListener != null && districts != null) {
                String province = districts.getAllProvinceStr().get(dataParentWheelView.getCurrentItem());
                // The city list is fetched again by the parent position, so it is the list the
                // child adapter was last built from.
                String city = districts.getSonDataByProvinceIndex(dataParentWheelView.getCurrentItem()).get(dataSonWheelView.getCurrentItem());
                customDataListener.stringSelect(province, city);
            }
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext()).inflate(R.layout.ding_custom_double_data_pick, container, false);
    }

    @Override
    public void onDestroy() {
        // Detaches the parent listener set in initData.
        dataParentWheelView.setOnItemSelectedListener(null);
        dataSonWheelView.setOnItemSelectedListener(null);
        super.onDestroy();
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
        dataParentWheelView = (WheelView) view.findViewById(R.id.wheel_view_data1);
        dataSonWheelView = (WheelView) view.findViewById(R.id.wheel_view_data2);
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
         * @param province
         * @param city
         */
        public void stringSelect(String province, String city);
    }

    public void setCustomDataListener(CustomDataListener customDataListener) {
        this.customDataListener = customDataListener;
    }

    /**
     * 设置数据并刷新
     *
     * @param dataList
     */
    public void setData(Districts dataList) {
        getArguments().putSerializable(DATA_LIST, dataList);
        if (getView() != null) {
            initData();
        }
    }

    /**
     * Holds every province with its cities plus the preselected names. allDistricts and
     * updatedTime map to JSON keys through Gson's SerializedName, while the two selected fields go
     * by their field names.
     */
    public static class Districts implements Serializable {
        @SerializedName(value = "allDistricts")
        public List<Province> allDistricts;
        @SerializedName(value = "updatedTime")
        public int updatedTime;
        public String selectedProvince;
        public String selectedCity;

        public List<Province> getAllDistricts() {
            return allDistricts;
        }

        /**
         * Builds a fresh list of province names in allDistricts order, so positions here line up
         * with the cities lookups below; it throws if allDistricts is null.
         */
        public ArrayList<String> getAllProvinceStr() {
            ArrayList<String> provinceStr = new ArrayList<>();
            for (Province item : allDistricts) {
                provinceStr.add(item.getProvince());
            }
            return provinceStr;
        }

        public ArrayList<String> getSelectSonData() {
            // The cast requires the stored cities list to be an ArrayList, which is what Gson
            // creates for a List field.
            return (ArrayList<String>) this.allDistricts.get(getSelectedProvinceIndex()).getCities();
        }

        public ArrayList<String> getSonDataByProvinceIndex(int pIndex) {
            return (ArrayList<String>) this.allDistricts.get(pIndex).getCities();
        }

        public int getSelectedProvinceIndex() {
            // An empty, null or unknown selection means the first province.
            int index = TextUtils.isEmpty(selectedProvince) ? 0 : getAllProvinceStr().indexOf(selectedProvince);
            return index < 0 ? 0 : index;
        }

        public int getSelectSonIndex() {
            // An empty or null selectedCity gives 0. Otherwise it is the exact match in the
            // selected province's cities, or -1 when absent, with no fallback to 0.
            return TextUtils.isEmpty(selectedCity) ? 0 : this.allDistricts.get(getSelectedProvinceIndex()).getCities().indexOf(selectedCity);
        }

        public int getUpdatedTime() {
            return updatedTime;
        }

        public String getSelectedCity() {
            return selectedCity;
        }

        public String getSelectedProvince() {
            return selectedProvince;
        }

        public void setAllDistricts(ArrayList<Province> allDistricts) {
            this.allDistricts = allDistricts;
        }

        public void setSelectedCity(String selectedCity) {
            this.selectedCity = selectedCity;
        }

        public void setSelectedProvince(String selectedProvince) {
            this.selectedProvince = selectedProvince;
        }

        public void setUpdatedTime(int updatedTime) {
            this.updatedTime = updatedTime;
        }
    }

    /**
     * 省
     */
    public static class Province implements Serializable {
        /**
         * One province name and its ordered city names, read from the JSON keys "province" and
         * "cities".
         */
        @SerializedName(value = "province")
        public String province;
        @SerializedName(value = "cities")
        public List<String> cities;

        public List<String> getCities() {
            return cities;
        }

        public String getProvince() {
            return province;
        }

        public void setCities(List<String> cities) {
            this.cities = cities;
        }

        public void setProvince(String province) {
            this.province = province;
        }
    }

}
