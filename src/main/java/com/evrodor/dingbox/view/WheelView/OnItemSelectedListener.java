/*
 * Selection callback; the dialogs read the index as a position in the wheel adapter's list.
 */
package com.evrodor.dingbox.view.WheelView;

/**
 * 选择监听器
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
