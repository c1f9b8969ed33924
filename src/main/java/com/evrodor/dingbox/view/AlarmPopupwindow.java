/*
 * Shows a full-screen popup listing a reminder's medicines with a take button and a close button.
 * The constructor inflates the layout, creates the focusable popup and caches the container and
 * buttons. setData then fills the list and attaches the click handlers, and show displays the
 * popup centred. The take button sends an add-record request on an IO thread and shows a toast
 * with the result on the main thread. The network API is created once, on first use.
 */
package com.evrodor.dingbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.dingbox.home.net.HomeNetApi;
import com.evrodor.dingbox.dingbox.home.net.bean.Reminder;
import com.evrodor.dingbox.dingbox.home.net.bean.ReqAddRecord;
import com.evrodor.dingbox.dingbox.home.net.bean.RespAddRecord;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.Medicine;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlarmPopupwindow {

  private View root;
  private PopupWindow mPopupWindow;
  private Context mContext;
  private ViewGroup medicineContainer; //服药容器
  private ViewGroup takeMedicineYes; //吃药
  private ViewGroup takeMedicineNo;  //不吃 关闭
  private HomeNetApi homeNetApi; // 主界面API

  public AlarmPopupwindow(Context context) {
    mContext = context;
    root = LayoutInflater.from(context).inflate(R.layout.ding_alarm_popup_window, null);
    // -1 is MATCH_PARENT for both width and height, and the final true makes the popup focusable.
    mPopupWindow = new PopupWindow(root, -1, -1, true);
    mPopupWindow.setTouchable(true);
    mPopupWindow.setOutsideTouchable(true);
    // A background drawable, even one with no bitmap, is set so the outside-touch setting above
    // can dismiss the popup on platforms that need a background for that.
    mPopupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

    initView();

  }


  public HomeNetApi getHomeNetApi() {

    // Built lazily on the first request and reused for later ones.
    if (homeNetApi == null) {
      AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory(mContext);

      homeNetApi = retrofitFactory.create().create(HomeNetApi.class);
    }

    return homeNetApi;
  }


  public void initView() {
    medicineContainer = (ViewGroup) root.findViewById(R.id.medicine_container);
    takeMedicineYes = (ViewGroup) root.findViewById(R.id.ding_take_medicine_yes);
    takeMedicineNo = (ViewGroup) root.findViewById(R.id.ding_take_medicine_no);

  }

  /**
   * 设置药品详细信息
   *
   * @param data
   */
  public void setData(Reminder data) {
    // Existing rows are removed first, so calling this again replaces the list instead of
    // appending to it.
    medicineContainer.removeAllViews();
    for (Medicine medicine : data.getMedicines()) {
      View view = View.inflate(mContext, R.layout.ding_home_item_medicine, null);
      ImageView medicineType = (ImageView) view.findViewById(R.id.medicine_type);

      // Capsule is checked before pill; any medicine that is neither gets the default icon.
      if (medicine.isTypeCapsule()) {
        medicineType.setImageResource(R.drawable.ding_medicine_icon_capsule);
      } else if (medicine.isTypePill()) {
        medicineType.setImageResource(R.drawable.ding_medicine_icon_pill);
      } else {
        medicineType.setImageResource(R.drawable.ding_medicine_icon_default);
      }

      TextView medicineName = (TextView) view.findViewById(R.id.medicine_name);
      TextView medicineDose = (TextView) view.findViewById(R.id.medicine_dose);

      medicineName.setText(medicine.getMedicineName());
      // The dose is shown with a prefix, so a dose of 2 reads "X 2".
      medicineDose.setText("X " + medicine.getDosePerTime());

      medicineContainer.addView(view);
    }

    // Listeners are attached here rather than in initView, so neither button responds until
    // setData has run; each call replaces the previous listeners.
    takeMedicineYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        takeMedicine();
      }
    });

    takeMedicineNo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mPopupWindow.dismiss();
      }
    });

  }


  public void show() {
    // The guard stops a second show while the popup is already visible. The anchor is the
    // activity's decor view when the context is an Activity, and otherwise the popup's own root
    // view.
    if (mPopupWindow != null && !mPopupWindow.isShowing()) {
      View anchor = mContext instanceof Activity
          ? ((Activity) mContext).getWindow().getDecorView() : root;
      mPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
  }

  public void takeMedicine() {
    ReqAddRecord reqAddRecord = new ReqAddRecord();

    // The request runs on the IO scheduler and its result is delivered on the main thread, so the
    // toast runs on the UI thread. The popup stays open after the response, and only the close
    // button dismisses it.
    getHomeNetApi().addRecord(reqAddRecord).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new BaseSubscriber<BaseResponse<RespAddRecord>>() {
          @Override
          public void onFinally() {

          }

          @Override
          public void onNext(BaseResponse<RespAddRecord> respAddRecordBaseResponse) {

            if(respAddRecordBaseResponse.isSuccess()){
              DingToast.show("打卡成功");
            }else {
              DingToast.show("打卡失败");
            }
          }
        });
  }

}
