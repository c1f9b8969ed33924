/*
 * One-field input screen for a number of days (type 2) or a dosage (type 1), chosen by the "type"
 * argument. While the user types, a text watcher trims the input to the allowed shape. On save,
 * the value is checked against its range and passed to the DrugAddFragment found in the activity,
 * then the screen goes back. The keyboard is opened when the view is set up and hidden on back.
 */
package cn.lorvezo.dingbox.ui.plan;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.dialog.DingToast;
import cn.lorvezo.dingbox.utils.TextChangeListener;

/**
 * 自定义剂量或天数界面
 */
public class CustomDataFragment extends BaseFragment implements View.OnClickListener{


    private ImageView backButton;
    private TextView nextButton;
    private TextView titleView;
    EditText dataInput;
    ImageView clearButton;
    int dataType;

    public CustomDataFragment() {
        Bundle bundle = new Bundle();
        setArguments(bundle);
    }

    /**
     * The type is stored in the arguments and read in initViews. With any other value, the title
     * and hint stay unchanged, the dosage trimming applies, and save writes nothing but still goes
     * back.
     */
    public static  CustomDataFragment newInstance(int type) {
        CustomDataFragment fragment = new CustomDataFragment();
        fragment.getArguments().putInt("type", type);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_custom_int_data;
    }

    @Override
    public void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_title);
        dataType = getArguments().getInt("type");
        clearButton = (ImageView) view.findViewById(R.id.del_btn);
        dataInput = (EditText) view.findViewById(R.id.custom_data);

        if (dataType == 2) {
            titleView .setText(R.string.ding_drug_days);
            dataInput.setHint("请填写服务天数");
        } else if (dataType == 1) {
            titleView .setText(R.string.ding_drug_num);
            dataInput.setHint("请填写用量");
        }

        backButton = (ImageView) view.findViewById(R.id.iv_back);
        nextButton = (TextView) view.findViewById(R.id.tv_next);
        nextButton.setText(R.string.ding_save);

        clearButton.setVisibility(View.GONE);
        // Deleting inside afterTextChanged changes the Editable, which runs the watcher again on
        // the shortened text. The clear button shows only while there is text.
        dataInput.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                String souceStr = s.toString();
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }

                int decIndex = souceStr.indexOf(".");
                // Days keep whole numbers of at most three digits: "12.5" becomes "12" and "1234"
                // becomes "123".
                if (dataType == 2) {
                    if (decIndex >= 0) {
                        s.delete(decIndex, souceStr.length());
                    } else {
                        if (s.length() > 3) {
                            s.delete(3, souceStr.length());
                        }
                    }
                } else {
                    // Dosage without a point is capped at three characters. A third decimal is
                    // removed, e.g. "1.234" (point at 1) deletes index 4 to give "1.23". An
                    // integer part longer than three loses its first digit, e.g. "1234.5" becomes
                    // "234.5".
                    if (decIndex < 0) {
                            if (s.length() > 3) {
                                s.delete(3, souceStr.length());
                            }
                    } else if (souceStr.length() - 1 - decIndex > 2) {
                        // 超过两位小数
                        s.delete(decIndex + 3, decIndex + 4);
                    } else if (decIndex > 3) {
                        s.delete(0, 1);
                    }
                }
            }
        });

        // Posted so focus and the keyboard request happen after the view is laid out.
        dataInput.post(new Runnable() {
            @Override
            public void run() {
                dataInput.requestFocus();
                InputMethodManager manager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(dataInput, InputMethodManager.SHOW_FORCED);
                manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager
                        .HIDE_IMPLICIT_ONLY);
            }
        });
    }

    @Override
    public void initData() {
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
         if (view.getId() == R.id.iv_back){
             // The keyboard is hidden using the window token of the view that currently has focus.
             InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
             manager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                     .getWindowToken(), 0);
             getActivity().onBackPressed();
         } else if (view.getId() == R.id.tv_next) {
             if (!TextUtils.isEmpty(dataInput.getText().toString())) {
                 // If no DrugAddFragment is found, nothing is written, but the screen still goes
                 // back.
                 DrugAddFragment fragment = DrugAddFragment.findInstance(getActivity());

                 // 检测服药天数与剂量的范围
                 if (fragment != null) {
                     if (dataType == 2) {
                         int days = Integer.valueOf(dataInput.getText().toString());
                         // Days must be from 1 to 365; 400 shows a toast and keeps the screen
                         // open.
                         if (days > 0 && days <= 365) {
                             fragment.setDays(days);
                         } else {
                             DingToast.showToastRes(R.string.ding_max_drug_days);
                             return;
                         }
                     } else if (dataType == 1) {
                         float dosage;
                         try {
                             dosage = Float.valueOf(dataInput.getText().toString());
                         } catch (NumberFormatException e) {
                             DingToast.showToastRes(R.string.ding_wrong_custom_data_tips);
                             return;
                         }
                         // The dosage must be above 0 and at most 999: "0.5" passes, while "0" and
                         // "999.99" show the limit toast.
                         if (dosage > 0 && dosage <= 999.0F) {
                             fragment.setDosage(dosage);
                         } else {
                             DingToast.showToastRes(R.string.ding_max_drug_num);
                             return;
                         }
                    }
                 }
                 getActivity().onBackPressed();
             } else {
                 DingToast.showToastRes(R.string.ding_wrong_custom_data_tips);
             }
         } else if (view.getId() == R.id.del_btn) {
             // Clearing the text makes the watcher hide the clear button again.
             dataInput.setText("");
         }
    }
}
