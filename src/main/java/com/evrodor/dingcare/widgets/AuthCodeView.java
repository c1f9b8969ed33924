/*
 * A verification-code button that requests a code for registration or password reset and then
 * locks itself in a 60-second countdown. A click reaches sendAuthCode, which checks the adapter's
 * mobile number and restarts the shared loader. onCreateLoader shows the progress dialog and takes
 * the loader from the adapter, and the callbacks route the response code to toasts, the adapter,
 * sendSuccess or sendFailedOrFinish. The progress dialog is closed through the handler, and the
 * adapter field decides both which request is sent and how code 2 is shown. The button exists only
 * after XML inflation calls onFinishInflate.
 */
package com.evrodor.dingcare.widgets;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IntDef;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.activity.BaseApplication;
import cn.lorvezo.mydoctor.base.task.BaseLoaderCallBack;
import cn.lorvezo.mydoctor.base.util.ToastUtils;
import cn.lorvezo.mydoctor.common.utils.AuthUtils;
import cn.lorvezo.mydoctor.common.widgets.LorvezoToast;

import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.loader.ForgotForAuthLoader;
import com.evrodor.dingcare.user.model.loader.RegisterForAuthLoader;
import com.evrodor.dingcare.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import retrofit2.Response;

/**
 * 注册获取验证码样式,还有修改密码获取验证码样式
 */

public class AuthCodeView extends RelativeLayout implements View.OnClickListener {
  /**
   * Response code treated as a sent code; onLoadData also acts on codes 2, 4, 5 and 6.
   */
  public static final int SUCCESS_CODE = 3;//服务器返回成功码

  @Retention(RetentionPolicy.SOURCE) @IntDef({
      REGISTER_AUTH_CODE, FORGOT_PASSWORD_AUTH_CODE
  }) private @interface AuthCodeTypeDef {
  }

  // 注册获取验证码
  public static final int REGISTER_AUTH_CODE = 0;
  //忘记密码获取验证码
  public static final int FORGOT_PASSWORD_AUTH_CODE = 1;

  public static final int ONE_SECOND = 1000;
  private CountDownTimer countDownTimer;
  private ViewGroup resend_code_btn;
  private TextView resend_code_tv;
  private DingCareProgressTipsDialog progressDialog;
  /**
   * Message 1 dismisses the progress dialog; onFinally and onLoadData both post it, so the
   * dismissal runs later on the looper of the thread that built this view.
   */
  Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 1:
          progressDialog.dismiss();
          break;
      }
    }
  };

  private AuthCodeLoaderAdapter authCodeLoaderAdapter;
  private LoaderManager.LoaderCallbacks<Response<BaseResponse<String>>> loaderCallbacks;

  public AuthCodeView(Context context) {
    super(context);
    init();
  }

  public AuthCodeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public AuthCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Null when the view sits in a context that is not a FragmentActivity, in which case
   * sendAuthCode sends nothing.
   */
  private FragmentActivity getActivity() {
    if (getContext() instanceof FragmentActivity) {
      return (FragmentActivity) getContext();
    }
    return null;
  }

  private void init() {
    progressDialog =
        DingCareProgressTipsDialog.newInstance(1,
            getContext().getString(R.string.sending_text));
    // 60000 ms in 1000 ms steps; onTick shows whole seconds left, so 59400 ms left gives "59s",
    // and onFinish re-enables the button with the resend text.
    countDownTimer = new CountDownTimer(60000, ONE_SECOND) {

      @Override public void onFinish() {
        sendFailedOrFinish(true);
      }

      @Override public void onTick(long millisUntilFinished) {
        statusButton(false, String.format("%ds", millisUntilFinished / 1000));
      }
    };

    loaderCallbacks = new BaseLoaderCallBack<BaseResponse<String>>(getActivity()) {
      @Override public void loadData(BaseResponse<String> data) {
        if (data != null) {
          // The server message is toasted unless the register adapter got code 2, because
          // onLoadData then passes its own phone-registered text to dealWithWrongCode.
          if (!TextUtils.isEmpty(data.getMsg()) && !(authCodeLoaderAdapter
              instanceof RegisterForAuthLoader && data.getCode() == 2)) {
            LorvezoToast.getInstance(BaseApplication.getAppContext()).showMessage(data.getMsg());
          }

          AuthUtils.handleAuthError(BaseApplication.getAppContext(), data.getCode());
          onLoadData(data);
        }
      }

      // Runs for each restartLoader call, so the progress dialog appears before each request;
      // finalShow ignores a second show while the dialog is still added.
      @Override public Loader<Response<BaseResponse<String>>> onCreateLoader(int id, Bundle args) {
        progressDialog.finalShow(getActivity().getSupportFragmentManager());
        return authCodeLoaderAdapter.getAuthLoader();
      }

      @Override public void onFinally() {
        handler.sendEmptyMessage(1);
      }

      @Override public void onLoadData(BaseResponse<String> baseResponse) {

        handler.sendEmptyMessage(1);
        // Only code 3 starts the countdown; the default sent toast appears only when the server
        // gave no message, since loadData already toasted any non-empty one.
        if (SUCCESS_CODE == baseResponse.getCode()) {
          if (baseResponse.getMsg() == null || TextUtils.isEmpty(baseResponse.getMsg())) {
            ToastUtils.getInstance().showResource(R.string.authcode_sended);
          }
          sendSuccess();
          return;
        } else if (baseResponse.getCode() == 2) {//手机已注册（注册验证码专有）
          if (authCodeLoaderAdapter != null) {
            authCodeLoaderAdapter.dealWithWrongCode(getContext(), baseResponse.getCode(),
                getContext().getString(R.string.toast_phone_num_have_registered));
          }
          // Puts the button back to its first get-code text and enables it.
          sendFailedOrFinish(false);
          return;
        } else if (baseResponse.getCode() == 4) {//发送失败
          ToastUtils.getInstance().showResource(R.string.authcode_send_failed);
        } else if (baseResponse.getCode() == 5) {//验证码错误或失效
          ToastUtils.getInstance().showResource(R.string.toast_verify_code_error_input_again);
        } else if (baseResponse.getCode() == 6) {
          ToastUtils.getInstance().showResource(R.string.toast_verify_code_invalid);
        }
      }
    };
  }

  private void initSendButton() {
    LayoutInflater.from(getContext()).inflate(R.layout.authcode_view_layout, this);
    resend_code_tv = (TextView) findViewById(R.id.resend_code_tv);
    resend_code_btn = (ViewGroup) findViewById(R.id.resend_code_btn);
    resend_code_btn.setOnClickListener(this);
  }

  /**
   * Silently skips when initSendButton never ran, as with a view built in code rather than
   * inflated from XML.
   */
  private void statusButton(boolean enabled, String text) {
    if (resend_code_btn != null) {
      resend_code_btn.setEnabled(enabled);
      resend_code_tv.setText(text);
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.resend_code_btn:
        sendAuthCode();
        break;
      default:
        break;
    }
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    initSendButton();
  }

  /**
   * Cancelling keeps further ticks and onFinish from updating a detached view; the button keeps
   * whatever text it had.
   */
  @Override protected void onDetachedFromWindow() {
    countDownTimer.cancel();
    super.onDetachedFromWindow();
  }

  /**
   * 发送验证码入口
   */
  public void sendAuthCode() {
    // Without setAuthCodeType the view falls back to the registration request; a number given to
    // setPhoneNum before this point was dropped, since setPhoneNum needs an adapter.
    if (authCodeLoaderAdapter == null) {
      setAuthCodeType(REGISTER_AUTH_CODE);
    }

    // An invalid number stops here, before the loader or the progress dialog is touched.
    if (!Utils.isChinaMobileNumber(authCodeLoaderAdapter.getMobile())) {//判断手机号码合法性
      ToastUtils.getInstance().showResource(R.string.toast_phone_number_error);
      return;
    }
    if (getActivity() != null){
      // restartLoader drops any loader with LOADER_ID (the register and forgot steps share it),
      // so every tap sends its own request.
      getActivity().getSupportLoaderManager()
          .restartLoader(LOADER_ID, null, loaderCallbacks);
    }
  }

  /**
   * 发送失败或者验证码超时，重新发送
   */
  public void sendFailedOrFinish(boolean isTimeFinish) {
    // true after the countdown runs out gives the resend text, false after a refused send gives
    // the get-code text; both re-enable the button.
    if (isTimeFinish) {
      statusButton(true, getResources().getString(R.string.resend));
    } else {
      statusButton(true, getResources().getString(R.string.get_auth_code));
    }
  }

  /**
   * 发送验证码成功，倒计时开始
   */
  public void sendSuccess() {
    // Disables the button before the countdown starts, so no second request can begin during the
    // 60 seconds.
    statusButton(false, "60s");
    countDownTimer.start();
  }

  public static final int LOADER_ID = 100;

  public interface AuthCodeLoaderAdapter {

    Loader<Response<BaseResponse<String>>> getAuthLoader();

    void setMobile(String mobile);

    String getMobile();

    void dealWithWrongCode(Context context, int code, String msg);
  }

  /**
   * 设置模块类别：注册、忘记密码
   */
  public void setAuthCodeType(@AuthCodeTypeDef int type) {
    // Each call builds a fresh adapter with a new Retrofit instance, so a mobile number set on the
    // old adapter is not carried over; an unknown type leaves the adapter unchanged.
    switch (type) {
      case REGISTER_AUTH_CODE:
        authCodeLoaderAdapter =
            new RegisterForAuthLoader(getContext(), new AuthRetrofitFactory().createRetrofit());
        break;
      case FORGOT_PASSWORD_AUTH_CODE:
        authCodeLoaderAdapter =
            new ForgotForAuthLoader(getContext(), new AuthRetrofitFactory().createRetrofit());
        break;
    }
  }

  /**
   * Ignored until setAuthCodeType or sendAuthCode has created the adapter.
   */
  public void setPhoneNum(String phoneNum) {
    if (authCodeLoaderAdapter != null) {
      authCodeLoaderAdapter.setMobile(phoneNum);
    }
  }
}
