/*
 * Number keypad for entering a drug amount into a bound EditText, with keys loaded from the
 * ding_number keyboard XML. Each key press reaches onKey, which edits the text at the cursor. It
 * refuses presses that would break one of three forms: a whole number, a decimal no larger than
 * 999 with at most two decimals, or a fraction whose denominator has at most three digits. The
 * confirm key runs isValid and, on success, passes the text to the KeyboardListener and hides the
 * keypad. Refusals are reported through DingToast, and keys do nothing until bindEditText has been
 * called.
 */
package com.evrodor.dingbox.view.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;

import java.util.List;

/**
 * Description :药量自定义键盘
 */

public class DrugNumKeyboardView extends KeyboardView {
    /**
     * These are the decimal and fraction marks; hadOneMark is checked before adding either, so an
     * entry holds at most one mark in total.
     */
    private static final String KEY_DOT = ".";
    private static final String KEY_STASH = "/";
    private Context mContext;
    /**
     * 功能键背景画笔
     */
    private Paint mBgColorPaint;
    /**
     * 蓝色字体画笔
     */
    private Paint mSaveTextPaint;
    /**
     * Target of every edit; while it is null, onKey ignores all keys.
     */
    private EditText editText;
    private KeyboardListener mKeyboardListener;


    public DrugNumKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * 给几个功能键画上背景
     *
     * @param key
     * @param canvas
     */
    private void drawBlackBg(Keyboard.Key key, Canvas canvas) {
        // The rectangle covers the key's full bounds in keyboard coordinates.
        RectF r = new RectF(key.x, key.y, key.x + key.width, key.y + key.height);
        canvas.drawRect(r, mBgColorPaint);
    }

    private void init() {

        mBgColorPaint = new Paint();
        mBgColorPaint.setAntiAlias(true);
        mBgColorPaint.setColor(Color.parseColor("#FFFFFF"));

        mSaveTextPaint = new Paint();
        mSaveTextPaint.setAntiAlias(true);
        mSaveTextPaint.setColor(getResources().getColor(R.color.ding_blue));


        // Key codes from this layout are treated as character codes: onKey inserts them through a
        // char cast, so 46 becomes '.' and 47 becomes '/'.
        Keyboard keyboard = new Keyboard(mContext, R.xml.ding_number);
        setKeyboard(keyboard);
        setEnabled(true);
        // With preview off, pressing a key shows no enlarged popup label.
        setPreviewEnabled(false);
        // listener is a field initializer, which runs before the constructor body, so it is
        // already set when the constructor calls init.
        setOnKeyboardActionListener(listener);
    }

    /**
     * 绑定事件
     *
     * @param editText
     */
    public void bindEditText(EditText editText) {
        this.editText = editText;
    }


    /**
     * 自定义键盘的按键监听
     */
    private OnKeyboardActionListener listener = new OnKeyboardActionListener() {
        // Dispatches on primaryCode: -3 confirms, -5 deletes, 46 and 47 add a mark, 11 and 12 do
        // nothing, and any other code is inserted as a character after the digit checks. content
        // and selectionStart are read once, before any change.
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            if (editText != null) {
                Editable text = editText.getText();
                String content = text.toString();
                String keyText = Character.toString((char) primaryCode);
                int selectionStart = editText.getSelectionStart();
                if (primaryCode == -3) { // 确定按钮功能
                    if (isValid(content)) {
                        if (mKeyboardListener != null) {
                            mKeyboardListener.onOK(content);
                        }
                        hideKeyboard();
                    }
                } else if (primaryCode == -5) { // 删除字数功能
                    // Nothing happens when the cursor is at the start; with a selected range, only
                    // the one character before its start is removed.
                    if (text != null && text.length() > 0 && selectionStart > 0) {
                        //删除的是选中位置之前的一个字符
                        text.delete(selectionStart - 1, selectionStart);
                    }

                } else if (primaryCode == 46) { // 小数点功能
                    if (content.length() == 0) {
                        // 如果没输入数字不让输入小数点
                        return;
                    }
                    if (!hadOneMark(content)) {
                        // 先删除开头多余的0再插入小数点
                        delExtra0(content);
                        // The selection is read again here because delExtra0 may have replaced the
                        // text and moved the cursor to the end: '05' becomes '5', and the dot then
                        // gives '5.'.
                        editText.getText().insert(editText.getSelectionStart(), Character.toString((char) primaryCode));
                    }
                } else if (primaryCode == 47) { // 斜杠功能
                    if (content.length() == 0)
                        return;
                    // A second mark of either kind is ignored, so '1.5' cannot take a slash.
                    // content holds only digits here, so parseInt reads the numerator; both '0'
                    // and '00' give 0 and are refused.
                    if (!hadOneMark(content)) {
                        // 分子不能为0
                        if (Integer.parseInt(content) == 0) {
                            DingToast.show("分子不能为0");
                        } else {
                            text.insert(selectionStart, Character.toString((char) primaryCode));
                        }
                    }
                } else if (primaryCode != 11 && primaryCode != 12) { // 增加了背景的键位忽略
                    if (content.contains(KEY_STASH)) {
                        // 斜杠后面的第一位不能是0
                        if (((content.indexOf(KEY_STASH) == (content.length() - 1)) && keyText.equals("0"))) {
                            DingToast.show("分母不能为0");
                            return;
                        }
                        // The candidate is built by appending rather than at the cursor, so the
                        // length check assumes the digit goes at the end: '5/123' plus '4' gives
                        // denominator '1234' and is refused.
                        String temp = content + keyText;
                        String[] array = temp.split("/");
                        // 判断分母位数
                        if (array[1].length() > 3) {
                            DingToast.show("分母最多3位");
                            return;
                        }
                    } else {
                        // 只输入了0时不能再输入数字
                        if (content.equals("0")) {
                            return;
                        }
                        // 是否超出最大范围，小数最多两位
                        Double v_double = Double.parseDouble(content.substring(0, selectionStart) + keyText + content.substring(selectionStart));
                        String v_string = content;
                        // The two-decimal test looks at the text before the new digit: '1.2' has
                        // one decimal and accepts a second, while '1.23' has two and refuses a
                        // third. It applies even when the cursor sits before the dot.
                        if (v_double < 0 || v_double > 999 || ((v_string.contains(".")) && !is2DecimalNumber(v_string))) {
                            DingToast.show(R.string.ding_max_drug_num);
                            return;
                        }
                    }
                    text.insert(selectionStart, Character.toString((char) primaryCode));
                }
            }
        }

        @Override
        public void onPress(int i) {

        }

        @Override
        public void onRelease(int i) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }
    };

    /**
     * 绘制方法
     *
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The backgrounds are drawn after super.onDraw, so each rectangle paints over whatever the
        // base class drew inside those key bounds.
        super.onDraw(canvas);
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (Keyboard.Key key : keys) {
            // 键码为11和12的键绘制背景
            if (key.codes[0] == 11 || key.codes[0] == 12) {
                drawBlackBg(key, canvas);
            }
        }
    }

    /**
     * 设置键盘点击监听
     *
     * @param listener
     */
    public void setmKeyboardListener(KeyboardListener listener) {
        mKeyboardListener = listener;
    }

    /**
     * 字符串以0开头且长度大于1时，去掉开头的0
     *
     * @param st
     */
    public void delExtra0(String st) {
        // Only the first character is dropped, so '005' becomes '05', and the cursor is put at the
        // end of the shortened text.
        if (st.length() > 1 && st.indexOf('0') == 0) {
            editText.setText(st.substring(1));
            editText.setSelection(st.length() - 1);
        }
    }

    /**
     * 判断是否有一个小数点或者斜杠了
     *
     * @param v
     * @return
     */
    public boolean hadOneMark(String v) {
        if (v.contains(KEY_DOT) || v.contains(KEY_STASH)) {
            return true;
        }
        return false;
    }

    /**
     * 显示键盘
     */
    public void showKeyboard() {
        int visibility = this.getVisibility();
        // Acts only from GONE or INVISIBLE; calling it while visible does nothing.
        if (visibility == GONE || visibility == INVISIBLE) {
            this.setVisibility(VISIBLE);
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        int visibility = this.getVisibility();
        // INVISIBLE keeps the keypad's layout space, unlike GONE.
        if (visibility == VISIBLE) {
            this.setVisibility(INVISIBLE);
        }
    }

    /**
     * 判断输入的是否符合标准
     *
     * @param value
     * @return
     */
    public boolean isValid(String value) {
        boolean result = false;
        // Null or empty input gives false without any toast.
        if (!TextUtils.isEmpty(value)) {
            String dot = ".", stash = "/";
            if (value.contains(stash)) {
                // 有/情况
                String[] array = value.split(stash);
                // String.split drops trailing empty strings, so '5/' yields one element and is
                // reported as having no denominator, while '5/3' yields two.
                int length = array.length;
                if (length == 1) {
                    // 没有分母情况
                    DingToast.show("没有分母");
                } else {
                    // 分子和分母都有
                    result = true;
                }
            } else if (value.contains(dot)) {
                // 小数点情况处理
                if (value.indexOf(dot) == (value.length() - 1)) {
                    // 小数点后面什么没输入
                    DingToast.show("请输入合法小数");
                } else if (Float.valueOf(value) == 0) {
                    // 药量不能为0
                    DingToast.show("药量不能为0");
                } else {
                    // Reached only when a digit follows the dot and the value is non-zero: '5.'
                    // fails earlier, and '0.0' fails because Float.valueOf reads it as zero.
                    result = true;
                }
            } else {
                // 整数进入情况
                int v_int = Integer.parseInt(value);
                if (v_int == 0) {
                    // 药量不能为0
                    DingToast.show("药量不能为0");
                } else {
                    result = true;

                }
            }
        }
        return result;
    }

    /**
     * 小数点后位数少于两位的判断
     *
     * @param number
     * @return
     */
    public boolean is2DecimalNumber(String number) {
        // 找到小数点
        boolean result = false;
        // Without a dot, indexOf gives -1 and the whole string is measured, so only strings of at
        // most one character return true.
        int floatIndex = number.indexOf('.');
        String afterString = number.substring(floatIndex + 1);
        if (afterString.length() < 2) {
            result = true;
        }
        return result;
    }

    /**
     * Fraction输入完整性的判断
     *
     * @param input 输入的分子
     * @param defaultDenominator 默认分母
     * @return false表示分子不大于分母的情况
     */
    public boolean isFractionValid(String input, String defaultDenominator) {
        // 先判断分子大于分母的情况
        String split = KEY_STASH;
        boolean result;
        String[] array = input.split(split);
        // A split into more than two parts, such as '1/2/3', leaves both values at 0 and gives
        // false; '5/' splits into one part and falls back to defaultDenominator.
        Integer molecule = 0, denominator = 0;
        if (array != null) {
            // 不是分数
            if (array.length == 1) {
                molecule = Integer.parseInt(array[0]);
                denominator = Integer.parseInt(defaultDenominator);
            } else if (array.length == 2) {
                // 是分数
                molecule = Integer.parseInt(array[0]);
                denominator = Integer.parseInt(array[1]);
            }
            // True when the numerator exceeds the denominator: "5/3" is true; "3" with
            // defaultDenominator "4" is false.
            result = molecule.intValue() > denominator.intValue();
        } else {
            result = true;
        }
        return result;
    }


    /**
     * 键盘点击事件
     */
    public interface KeyboardListener {
        /**
         * 点击事件
         *
         * @param data 返回数据是确认按钮的数据
         */
        void onOK(String data);
    }
}
