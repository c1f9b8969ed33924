/*
 * Shows a yes/no dialog pinned to the bottom of the screen, with its title kept in the arguments
 * bundle and its listener in a field. The no-arg constructor installs an empty bundle so setData
 * can store the title before or after the view exists. refreshView copies the title into the view
 * only when a view is present, and onViewCreated calls it again so a title set early still
 * appears. Either button notifies the listener, if any, and then dismisses.
 */
package com.evrodor.dingbox.base.uibase.dialog;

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
import android.widget.TextView;

import com.evrodor.dingbox.R;

public class DingChooseDialog extends DialogFragment implements View.OnClickListener {

  public static final String TITLE_KEY = "titleKey";

  private OnChooseListener onChooseListener;

  private TextView btnCancel;
  private TextView btnConfirm;
  private TextView title;

  /**
   * Attaching an empty bundle here lets setData write into getArguments() without a null check,
   * and the title then travels with the arguments.
   */
  public DingChooseDialog() {
    Bundle bundle = new Bundle();
    setArguments(bundle);
  }

  /**
   * Skipped while getView() is null, because the title view is only found in onViewCreated; a
   * missing key sets null text.
   */
  private void refreshView() {

    if (getView() != null) {
      String titleText = getArguments().getString(TITLE_KEY);
      title.setText(titleText);
    }
  }

  @Override
  public void onClick(View v) {
    // The listener runs before dismiss, so it sees the dialog still attached.
    if (v.getId() == R.id.confirm_btn) {
      if (onChooseListener != null) {
        onChooseListener.onConfirmClick();
      }
      dismiss();
    } else if (v.getId() == R.id.cancel_btn) {
      if (onChooseListener != null) {
        onChooseListener.onCancelClick();
      }
      dismiss();
    }
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    getDialog().requestWindowFeature(STYLE_NO_TITLE);

    View view =
        LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_choose, container, false);

    return view;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();

  }

  @Override public void onStart() {
    super.onStart();

    final Dialog dialog = getDialog();
    if (dialog != null) {
      // Bottom gravity, full width, wrapped height and a transparent window background, so only
      // the layout's own shape shows; tapping outside cancels.
      dialog.setCanceledOnTouchOutside(true);
      dialog.getWindow().setGravity(Gravity.BOTTOM);
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    btnCancel = (TextView) view.findViewById(R.id.cancel_btn);
    btnConfirm = (TextView) view.findViewById(R.id.confirm_btn);
    title = (TextView) view.findViewById(R.id.title);

    btnCancel.setOnClickListener(this);
    btnConfirm.setOnClickListener(this);

    refreshView();
  }

  /**
   * Can be called before or after showing: the title always goes into the arguments, and
   * refreshView applies it only if the view already exists.
   */
  public void setData(String title, OnChooseListener onChooseListener) {
    getArguments().putString(TITLE_KEY, title);
    this.onChooseListener = onChooseListener;
    refreshView();
  }

  public void setOnChooseListener(OnChooseListener onChooseListener) {
    this.onChooseListener = onChooseListener;
  }

  public interface OnChooseListener {

    void onConfirmClick();

    void onCancelClick();
  }
}
