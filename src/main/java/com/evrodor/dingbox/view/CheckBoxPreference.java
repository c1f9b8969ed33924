/*
 * Builds a settings row from XML attributes, with an icon, a checkbox or a right-hand image, a
 * title, a summary, a status text, a counter and a marker image. The constructor reads the styled
 * attributes, inflates its layout into itself, applies each attribute and recycles the array. The
 * public setters change the same child views afterwards. A right-hand image in XML hides the
 * checkbox, and the row itself is made focusable and clickable.
 */
package com.evrodor.dingbox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;

public class CheckBoxPreference extends LinearLayout {

  public ImageView mIcon;
  public CheckBox mCheckBox;
  public TextView mTitle;
  public TextView mSummary;
  private TextView mStatus;
  private TextView mCountView;
  private ImageView mImgRight;
  private ImageView mNewView;
  private LinearLayout mSummaryLayout;

  public CheckBoxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    // The attributes are obtained before inflating and recycled at the end of the constructor, so
    // every attribute read has to happen between those two points.
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ding_preference);

    inflate(context, R.layout.ding_preference_checkbox, this);

    setFocusable(true);
    setClickable(true);

    setOrientation(LinearLayout.HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);

    mIcon = (ImageView) findViewById(R.id.preference_child_icon);
    mCheckBox = (CheckBox) findViewById(R.id.preference_child_checkbox);
    mTitle = (TextView) findViewById(R.id.preference_child_title);
    mSummary = (TextView) findViewById(R.id.preference_child_summary);
    mStatus = (TextView) findViewById(R.id.preference_child_status);
    mImgRight = (ImageView) findViewById(R.id.preference_child_img_right);
    mNewView = (ImageView) findViewById(R.id.preference_child_new);
    mSummaryLayout = (LinearLayout) findViewById(R.id.preference_child_summary_layout);

    //计数
    try {
      // A layout without the counter view leaves mCountView null, and setCount checks for that.
      mCountView = (TextView) findViewById(R.id.preference_child_counter);
    } catch (Exception e) {
    }

    // show_summary defaults to true; false hides the whole summary layout, not just the summary
    // text.
    boolean showSummary = attributes.getBoolean(R.styleable.ding_preference_show_summary, true);
    if (!showSummary) {
      mSummaryLayout.setVisibility(GONE);
    }
    Drawable icon = attributes.getDrawable(R.styleable.ding_preference_pref_icon);
    if (icon != null) {
      mIcon.setVisibility(VISIBLE);
      mIcon.setImageDrawable(icon);
    }

    // enable_checkbox defaults to true, and the selected state below is applied only when the
    // checkbox is enabled.
    boolean hasCheckBox = attributes.getBoolean(R.styleable.ding_preference_enable_checkbox, true);
    mCheckBox.setVisibility(hasCheckBox ? VISIBLE : GONE);
    Drawable checkDrawable = attributes.getDrawable(R.styleable.ding_preference_pref_button);
    Drawable imgBackground = attributes.getDrawable(R.styleable.ding_preference_button_background);
    if (checkDrawable != null) {
      mCheckBox.setButtonDrawable(checkDrawable);
    }

    boolean selected = attributes.getBoolean(R.styleable.ding_preference_checkbox_selected, false);
    if (hasCheckBox) {
      mCheckBox.setChecked(selected);
    }

    if (imgBackground != null) {
      Drawable bg = context.getResources().getDrawable(R.drawable.ding_switch_off);
    }

    // 右方图标
    Drawable imgRight = attributes.getDrawable(R.styleable.ding_preference_img_right);
    // A right-hand image takes the checkbox's place and hides it even when enable_checkbox is
    // true.
    if (imgRight != null && mImgRight != null) {
      mCheckBox.setVisibility(GONE);
      mImgRight.setVisibility(VISIBLE);
      mImgRight.setImageDrawable(imgRight);
    }

    // With no title attribute, getText returns null and the title shows as empty.
    mTitle.setText(attributes.getText(R.styleable.ding_preference_pref_title));

    // 标题字体大小
    float titleSize = attributes.getDimension(R.styleable.ding_preference_titleSize, 0);
    if (titleSize != 0) {
      mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
      if (mStatus != null) {
        mStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
      }
    }
    CharSequence summary = attributes.getText(R.styleable.ding_preference_summary);
    // Summary text and its size are applied only when the attribute is non-empty; otherwise the
    // summary view is hidden.
    if (!TextUtils.isEmpty(summary)) {
      mSummary.setVisibility(VISIBLE);
      mSummary.setText(summary);
      float summarySize = attributes.getDimension(R.styleable.ding_preference_summarySize, 0);
      //描述字体大小
      if (summarySize != 0) {
        mSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX, summarySize);
      }
    } else {
      mSummary.setVisibility(GONE);
    }
    attributes.recycle();
  }

  public boolean isChecked() {
    return mCheckBox.isChecked();
  }

  /**
   * Returns the argument it was given, not a value read back from the checkbox.
   */
  public boolean setChecked(boolean checked) {
    mCheckBox.setChecked(checked);
    return checked;
  }

  public void setCount(int count) {
    // Negative counts are clamped, so setCount(-3) shows "0". This also makes the summary layout
    // visible even when show_summary was false.
    if (count < 0) {
      count = 0;
    }
    if (mCountView != null) {
      if (count >= 0) {
        mSummaryLayout.setVisibility(VISIBLE);
        mCountView.setVisibility(VISIBLE);
        mCountView.setText(String.valueOf(count));
      }
    }
  }

  public void setNewView(Drawable left) {
    if (mNewView != null) {
      mNewView.setImageDrawable(left);
    }
  }

  /**
   * Takes a string resource id; the overload below takes the text itself.
   */
  public void setStatus(int statusId) {
    if (mStatus != null) {
      mStatus.setVisibility(VISIBLE);
      mStatus.setText(statusId);
    }
  }

  public void setStatus(CharSequence status) {
    if (mStatus != null) {
      mStatus.setVisibility(VISIBLE);
      mStatus.setText(status);
    }
  }

  public void setStatusSize(float size) {
    if (mStatus != null) {
      // Uses SP units here, whereas the XML titleSize is applied in pixels.
      mStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
  }

  public void setSummary(int summaryResId) {
    // Only the summary text is made visible; if show_summary hid the summary layout, the text
    // stays out of view.
    if (mSummary.getVisibility() != View.VISIBLE) {
      mSummary.setVisibility(View.VISIBLE);
    }
    mSummary.setText(summaryResId);
  }

  public void setSummary(String summary) {
    if (mSummary.getVisibility() != View.VISIBLE) {
      mSummary.setVisibility(View.VISIBLE);
    }
    mSummary.setText(summary);
  }

  public void setSummary(String summary, int color){
    if (mSummary.getVisibility() != View.VISIBLE) {
      mSummary.setVisibility(View.VISIBLE);
    }
    mSummary.setText(summary);
    // color is a colour resource id resolved here, unlike setTitleColor, which takes a colour
    // value.
    mSummary.setTextColor(getResources().getColor(color));
  }

  public void setTitle(String title) {
    mTitle.setText(title);
  }

  public void setTitleColor(int color) {
    if (mTitle != null) {
      mTitle.setTextColor(color);
    }
  }

  public void showNewView(int visibility) {
    if (mNewView != null) {
      // Any View visibility constant is passed straight through to the marker image.
      mNewView.setVisibility(visibility);
    }
  }

  /**
   * Flips the checkbox state; callers can use this from the row's click handler.
   */
  public void toggleCheckBox() {
    mCheckBox.toggle();
  }

}
