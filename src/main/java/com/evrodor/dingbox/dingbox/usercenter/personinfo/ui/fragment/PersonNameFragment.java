/*
 * Lets the user edit a patient name and, on save, hands a valid one to the cached
 * PersonInfoFragment. As text is typed or pasted, an input filter keeps only letters, CJK
 * ideographs, digits and whitespace, and a length filter caps the field at 20. checkPatientName
 * validates again on save and a rejected name clears the field. initViews must run before
 * initData, since initData uses the views it looks up.
 */
package com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.fragment;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.util.TextChangeListener;
import com.evrodor.dingbox.view.DingStatusLayout;

import java.util.regex.Pattern;

/**
 * 操作和显示患者姓名的segment类。
 */
public class PersonNameFragment extends BaseFragment implements View.OnClickListener {

    private ImageView back;
    private TextView title, save;
    private ImageView delBtn;
    private EditText personName;
    private DingStatusLayout statusLayout;

    /**
     * 检查患者姓名规则是否正确。输入规则为不包括特殊字符的1-20个字符的字符串。
     *
     * @param patientName 患者名称
     * @return 是否合法
     */
    public static boolean checkPatientName(String patientName) {
        // Passes only a non-empty string of 1 to 20 characters, all from the allowed class, that
        // is not blank after trim: "Li Ming" passes, "A-B" fails on '-', and "   " fails on the
        // trim check.
        return !TextUtils.isEmpty(patientName) && Pattern.compile("^[a-zA-Z\\u4e00-\\u9fa5\\d\\s]{1,20}$")
                .matcher(patientName).find() && !TextUtils.isEmpty(patientName.trim());
    }

    public static String filterName(String patientName) {

        // The pattern is anchored at the start with a single character class and no end anchor, so
        // only the first character is tested. Given the one-character strings the filter passes
        // in, "a" returns "a" and "#" returns "".
        return TextUtils.isEmpty(patientName) ? "" : (Pattern.compile("^[a-zA-Z\\u4e00-\\u9fa5\\d\\s]").matcher(patientName).find() ?
                patientName : "");
    }


    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_person_name;
    }

    @Override
    public void initData() {
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        save.setText(R.string.ding_done);
        title.setText(R.string.ding_person_info_name);
        delBtn.setOnClickListener(this);
        personName.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // The delete button shows only while the field has text.
                delBtn.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        // The character filter runs first, then the length filter caps the result at 20
        // characters.
        personName.setFilters(new InputFilter[]{new ChineseAndEnglishInputFilter(), new InputFilter.LengthFilter
                (20)});

        // Posted so focus and the forced soft keyboard are requested once the view is attached.
        personName.post(new Runnable() {
            @Override
            public void run() {
                personName.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(personName, InputMethodManager.SHOW_FORCED);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager
                        .HIDE_IMPLICIT_ONLY);
            }
        });
        statusLayout.checkStatusNoConn(false, 2);
    }

    @Override
    public void initViews(View parent) {
        back = (ImageView) parent.findViewById(R.id.iv_back);
        title = (TextView) parent.findViewById(R.id.tv_title);
        save = (TextView) parent.findViewById(R.id.tv_next);
        delBtn = (ImageView) parent.findViewById(R.id.del_btn);
        personName = (EditText) parent.findViewById(R.id.person_name);
        statusLayout = (DingStatusLayout) parent.findViewById(R.id.status_container);
    }

    @Override
    public void showDeviceNoConnect() {

    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showNetConnected() {

    }

    @Override
    public void showBTNotOpen() {

    }

    @Override
    public void showBTOpen() {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getActivity().getCurrentFocus()
                            .getWindowToken(), 0);
            getActivity().onBackPressed();
        } else if (view.getId() == R.id.tv_next) {
            // The full rule is checked here because the input filters do not catch a name that is
            // only whitespace.
            if (PersonNameFragment.checkPatientName(personName.getText().toString())) {
                PersonInfoFragment.getCachedInstance(getActivity())
                        .setPersonName(personName.getText().toString());
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                .getWindowToken(), 0);
                getActivity().onBackPressed();
            } else {
                DingToast.show(R.string.ding_person_info_input_error);
                // A rejected name is cleared, so the user starts over rather than editing it.
                personName.setText("");
            }
        } else if (view.getId() == R.id.del_btn) {
            // Clearing the text also hides this button through the text watcher.
            personName.setText("");
        }
    }

    /**
     * Builds the replacement from source[start, end) one character at a time, dropping each
     * character filterName rejects, so pasting "ab#c" inserts "abc". Because a plain String is
     * always returned, even when nothing is dropped, any spans on the typed text are lost.
     */
    public class ChineseAndEnglishInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String dstr = "";
            for (int i = start; i < end; i++) {
                dstr += PersonNameFragment.filterName(source.charAt(i) + "");
            }
            return dstr;
        }
    }
}
