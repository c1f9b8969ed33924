/*
 * Shows and edits the user's profile: name, sex, birthday, city and mobile. The working copy lives
 * in the fragment's arguments Bundle under PERSON_INFO. Each picker callback writes the changed
 * object back there, and refreshView reads it to fill the text views, so edits survive view
 * recreation and sub-screens. initViews loads the profile from the network only when the Bundle
 * holds none, prefetches the district list and installs a back listener on PersonInfoActivity,
 * which onDestroyView removes. Save and back compare the toString() of the working copy with
 * PersonInfo.getCached() to decide whether to upload, ask for confirmation or just leave.
 */
package com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.database.dingboxdb.UserInfoDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.dialog.DingChooseDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.dingbox.net.DingPersonInfoApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.RespPersonInfo;
import com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.activity.PersonInfoActivity;
import com.evrodor.dingbox.view.DingStatusLayout;
import com.evrodor.dingbox.view.WheelView.BirthDayPickDialog;
import com.evrodor.dingbox.view.WheelView.CustomDataPickDialog;
import com.evrodor.dingbox.view.WheelView.CustomDoubleDataPickDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PersonInfoFragment extends BaseFragment implements View.OnClickListener
{

    /**
     * Sex codes stored in PersonInfo; refreshView and the sex picker map between these codes and
     * the two display strings.
     */
    private static final int SEX_MALE = 1;
    private static final int SEX_FAMALE = 2;

    private TextView title;
    private TextView savePersonInfoBtn;
    private ImageView backBtn;

    private LinearLayout nameContainer;
    private LinearLayout sexContainer;
    private LinearLayout birthdayContainer;
    private LinearLayout cityContainer;
    private LinearLayout mobileContainer;
    private TextView personName;
    private TextView sexTv;
    private TextView birthdayTv;
    private TextView cityTv;
    private TextView mobileTv;
    private CustomDataPickDialog sexSelectDialog;
    /**
     * Holds the male string first and the female string second, so a string's index here is its
     * row in the sex picker.
     */
    private ArrayList sexInfo;
    private BirthDayPickDialog birthDayPickDialog;
    /**
     * Shared with birthDayPickDialog; onClick edits its select calendar before showing the dialog,
     * so the wheel opens at the current birthday.
     */
    private BirthDayPickDialog.BirthDayStruct birthDayStruct;

    /**
     * Tells onClick whether a district list is usable once getDistricts finishes: success is
     * called only when districts is non-null.
     */
    public interface CityCallback
    {
        void success();

        void failed();
    }

    private CustomDoubleDataPickDialog cityPickDialog;

    /**
     * The working copy being edited, reloaded from the arguments by refreshView; it stays null
     * until a profile is fetched, defaulted or restored.
     */
    private PersonInfo personInfo;

    /**
     * SharedPref keys: the JSON of the province list, and the updatedTime value sent with the next
     * district request.
     */
    public static final String DISTRICTS = "districts";
    public static final String DISTRICT_UPDATE_TIME = "districtUpdateTime";
    private DingPersonInfoApi dingPersonInfoApi;

    /**
     * Null until getDistricts receives a list from the server or rebuilds one from the locally
     * saved JSON.
     */
    private CustomDoubleDataPickDialog.Districts districts;
    DingChooseDialog dingChooseDialog;
    private DingLoaddingDialog dingLoaddingDialog;

    private DingStatusLayout statusLayout;

    /**
     * Looks the fragment up by the tag PersonInfoActivity gives it, so code holding only the
     * activity can reach it; returns null when no fragment has that tag.
     */
    public static PersonInfoFragment getCachedInstance(FragmentActivity activity)
    {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(
                PersonInfoFragment.class.getSimpleName());
        return (PersonInfoFragment) fragment;
    }


    public static final String PERSON_INFO = "personInfo";

    /**
     * An empty Bundle up front means getArguments() is never null, and the Bundle doubles as the
     * store for the edited profile.
     */
    public PersonInfoFragment()
    {
        setArguments(new Bundle());
    }

    /**
     * Built lazily on first use; getActivity() must be non-null at that point, so it only works
     * while the fragment is attached.
     */
    private DingPersonInfoApi getDingPersonInfoApi()
    {
        if (dingPersonInfoApi == null)
        {
            AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory(
                    getActivity().getApplicationContext());
            dingPersonInfoApi = retrofitFactory.create().create(DingPersonInfoApi.class);
        }
        return dingPersonInfoApi;

    }

    @Override
    public int getLayoutID()
    {
        return R.layout.ding_fragment_person_info;
    }

    @Override
    public void initData()
    {

    }

    @Override
    public void initViews(View view)
    {
        dingChooseDialog = new DingChooseDialog();
        backBtn = (ImageView) view.findViewById(R.id.iv_back);
        title = (TextView) view.findViewById(R.id.tv_title);
        savePersonInfoBtn = (TextView) view.findViewById(R.id.tv_next);
        statusLayout = (DingStatusLayout) view.findViewById(R.id.status_container);
        nameContainer = (LinearLayout) view.findViewById(R.id.person_name_container);
        sexContainer = (LinearLayout) view.findViewById(R.id.person_sex_container);
        birthdayContainer = (LinearLayout) view.findViewById(R.id.person_birthday_container);
        cityContainer = (LinearLayout) view.findViewById(R.id.person_city_container);
        mobileContainer = (LinearLayout) view.findViewById(R.id.person_mobile_container);
        personName = (TextView) view.findViewById(R.id.person_name);
        mobileTv = (TextView) view.findViewById(R.id.person_mobile);

        nameContainer.setOnClickListener(this);
        sexContainer.setOnClickListener(this);
        birthdayContainer.setOnClickListener(this);
        cityContainer.setOnClickListener(this);
        mobileContainer.setOnClickListener(this);


        sexTv = (TextView) view.findViewById(R.id.person_sex);
        birthdayTv = (TextView) view.findViewById(R.id.person_birthday);
        cityTv = (TextView) view.findViewById(R.id.person_city);

        backBtn.setOnClickListener(this);
        savePersonInfoBtn.setOnClickListener(this);

        title.setText(R.string.ding_person_info_title);
        savePersonInfoBtn.setText(R.string.ding_save);
        initSexSelectDialog();

        dingLoaddingDialog = new DingLoaddingDialog();
        cityPickDialog = new CustomDoubleDataPickDialog();
        // The city picker reports the chosen province and city; both go into the working copy,
        // which is written back to the arguments.
        cityPickDialog.setCustomDataListener(new CustomDoubleDataPickDialog.CustomDataListener()
        {
            @Override
            public void stringSelect(String province, String city)
            {
                personInfo.setProvince(province);
                personInfo.setCity(city);
                cityTv.setText(personInfo.getLocationInfo());
                getArguments().putSerializable(PERSON_INFO, personInfo);
            }
        });

        initBirthdaySelectDialog();
        // Prefetch with no callback, so a later tap on the city row can usually open the picker at
        // once.
        getDistricts(null);

//        恢复防止数据丢失
        personInfo = (PersonInfo) getArguments().getSerializable(PERSON_INFO);
        // A non-null value means the arguments already hold an edited copy, for example after the
        // view is recreated, so it is shown rather than fetched again.
        if (personInfo == null)
        {
            getPersonInfoFromNet();
        } else
        {
            refreshView();
        }

        ((PersonInfoActivity) getActivity()).setBackListener(new PersonInfoActivity.BackListener()
        {
            @Override
            public void onBackPressed()
            {
                // Sends the activity's back press through the same unsaved-changes check as the
                // on-screen back button.
                handleBack();
            }
        });

        statusLayout.checkStatusNoConn(false, 2);
    }

    /**
     * BaseFragment connection-state hooks, all left empty on this screen.
     */
    @Override
    public void showBTNotOpen()
    {

    }

    @Override
    public void showBTOpen()
    {

    }

    @Override
    public void showDeviceNoConnect()
    {

    }

    @Override
    public void showNetConnected()
    {

    }

    @Override
    public void showNetNoConnect()
    {

    }

    /**
     * Differing toString() output between the cached profile and the working copy counts as
     * unsaved edits and brings up a confirmation dialog. Confirming leaves through justBack, which
     * skips the activity's listener and so does not call this method again. The cancel callback
     * has no action of its own.
     */
    private void handleBack()
    {
        if (personInfo != null && !PersonInfo.getCached().toString().equals(personInfo.toString()))
        {
            dingChooseDialog.setData(getString(R.string.ding_person_info_giveup), new
                    DingChooseDialog.OnChooseListener()
            {
                @Override
                public void onCancelClick()
                {

                }

                @Override
                public void onConfirmClick()
                {
                    dingChooseDialog.dismiss();
                    ((PersonInfoActivity) getActivity()).justBack();
                }
            });
            dingChooseDialog.show(getChildFragmentManager(),
                    dingChooseDialog.getClass().getSimpleName());

        } else
        {
            ((PersonInfoActivity) getActivity()).justBack();
        }
    }

    /**
     * Shows the loading dialog, runs the request on the io scheduler and delivers results on the
     * main thread.
     */
    public void getPersonInfoFromNet()
    {
        dingLoaddingDialog.show(getChildFragmentManager(), dingLoaddingDialog.getClass()
                .getSimpleName());

        getDingPersonInfoApi().getPersonInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<PersonInfo>>()
                {
                    @Override
                    public void onError(Throwable e)
                    {
                        super.onError(e);
                        // On failure a default profile becomes the working copy, so the rows still
                        // have an object to write into.
                        personInfo = PersonInfo.createDefault();
                        getArguments().putSerializable(PERSON_INFO, personInfo);
                    }

                    @Override
                    public void onFinally()
                    {
                        dingLoaddingDialog.dismiss();
                    }

                    @Override
                    public void onNext(BaseResponse<PersonInfo> personInfoBaseResponse)
                    {
                        // The fetched profile goes into the arguments and onto the screen. It is
                        // also cached together with its quiet-time setting, and that cache becomes
                        // the baseline the save and back checks compare against. A response that
                        // is not a success leaves personInfo unchanged.
                        if (personInfoBaseResponse.isSuccess())
                        {
                            personInfo = personInfoBaseResponse.getData();
                            getArguments().putSerializable(PERSON_INFO,
                                    personInfo);
                            refreshView();
                            PersonInfo.cachePersonInfo(personInfo);
                            PersonInfo.cacheSettingServer(personInfo.getQuiteTime());
                        }

                    }
                });
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.iv_back)
        {
            handleBack();
        } else if (v.getId() == R.id.tv_next)
        {
//           校验是否修改过里面信息
            if (personInfo == null || PersonInfo.getCached().toString().equals(personInfo.toString()))
            {
                ((PersonInfoActivity) getActivity()).justBack();
            } else
            {
                // Only reached when the working copy differs from the cached profile; the screen
                // closes after the server accepts the upload.
                updatePersonInfo();
            }

        } else if (personInfo == null)
        {
            // No profile loaded: the rows below would all write to it, so they do nothing.
        } else if (v.getId() == R.id.person_name_container)
        {
            // Opens in the same container with a back-stack entry; edits made so far stay in this
            // fragment's arguments in the meantime.
            Fragment nameFragment = new PersonNameFragment();
            ((PersonInfoActivity) getActivity()).replaceFragment(nameFragment);
        } else if (v.getId() == R.id.person_sex_container)
        {
            if (!TextUtils.isEmpty(sexTv.getText()))
            {
                // Preselects the row whose string matches the displayed sex; the row number
                // follows the order of sexInfo.
                sexSelectDialog.setData(sexInfo, sexInfo.indexOf(sexTv.getText().toString()));
            }
            sexSelectDialog.show(getChildFragmentManager(),
                    sexSelectDialog.getClass().getSimpleName());
        } else if (v.getId() == R.id.person_birthday_container)
        {
            // A ten-character value such as 1990-05-07 splits on '-' into 1990, 05 and 07. The
            // month becomes 5 - 1 = 4 because Calendar months start at zero. Other lengths leave
            // the last selection, which starts as today.
            if (birthdayTv.getText().toString().length() == 10)
            {
                String birthDay = birthdayTv.getText().toString();
                birthDayStruct.getSelect().set(Calendar.YEAR, Integer.valueOf(birthDay.split("-")[0]));
                birthDayStruct.getSelect().set(Calendar.MONTH, Integer.valueOf(birthDay.split("-")[1]) - 1);
                birthDayStruct.getSelect().set(Calendar.DAY_OF_MONTH, Integer.valueOf(birthDay.split("-")[2]));
            }
            birthDayPickDialog.show(getChildFragmentManager(),
                    birthDayPickDialog.getClass().getSimpleName());
        } else if (v.getId() == R.id.person_city_container)
        {
            // With a district list already loaded, the picker opens straight away, preset to the
            // profile's current province and city. Otherwise the list is fetched first and the
            // picker opens from the callback.
            if (districts != null)
            {
                districts.setSelectedCity(personInfo.getCity());
                districts.setSelectedProvince(personInfo.getProvince());
                cityPickDialog.setData(districts);
                cityPickDialog.show(getChildFragmentManager(),
                        cityPickDialog.getClass().getSimpleName());
            } else
            {
                getDistricts(new CityCallback()
                {
                    @Override
                    public void success()
                    {
                        districts.setSelectedCity(personInfo.getCity());
                        districts.setSelectedProvince(personInfo.getProvince());
                        cityPickDialog.setData(districts);
                        cityPickDialog.show(getChildFragmentManager(),
                                cityPickDialog.getClass().getSimpleName());
                    }

                    @Override
                    public void failed()
                    {
                        // Reached when the request fails or ends with no district list at all.
                        DingToast.show(R.string.ding_person_info_district_failed);
                    }
                });
            }

        } else if (v.getId() == R.id.person_mobile_container)
        {
            Fragment mobileFragment = new PersonInfoMobileFragment();
            ((PersonInfoActivity) getActivity()).replaceFragment(mobileFragment);
        }
    }

    /**
     * The listener is cleared before the view goes away, so later back presses fall back to the
     * activity's default handling.
     */
    @Override
    public void onDestroyView()
    {

        ((PersonInfoActivity) getActivity()).setBackListener(null);
        super.onDestroyView();
    }

    /**
     * The picker starts on row 0, the male string. Its callback maps the chosen string back to a
     * sex code; a string matching neither code still updates the text but leaves the stored sex
     * unchanged.
     */
    private void initSexSelectDialog()
    {
        sexSelectDialog = new CustomDataPickDialog();
        sexInfo = new ArrayList();
        sexInfo.add(getString(R.string.ding_person_info_sex_male));
        sexInfo.add(getString(R.string.ding_person_info_sex_famale));
        sexSelectDialog.setData(sexInfo, 0);
        sexSelectDialog.setCustomDataListener(new CustomDataPickDialog.CustomDataListener()
        {
            @Override
            public void stringSelect(String data)
            {
                sexTv.setText(data);
                if (data.equals(getString(R.string.ding_person_info_sex_male)))
                {
                    personInfo.setSex(SEX_MALE);
                } else if (data.equals(getString(R.string.ding_person_info_sex_famale)))
                {
                    personInfo.setSex(SEX_FAMALE);
                }
                getArguments().putSerializable(PERSON_INFO, personInfo);
            }
        });
    }

    /**
     * Birthdays can range from 1 January 1900 up to the current moment; the initial selection is
     * today.
     */
    private void initBirthdaySelectDialog()
    {
        birthDayPickDialog = new BirthDayPickDialog();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.YEAR, 1900);
        start.set(Calendar.MONTH, Calendar.JANUARY);
        start.set(Calendar.DAY_OF_MONTH, 1);

        Calendar end = Calendar.getInstance();
        birthDayStruct = new BirthDayPickDialog.BirthDayStruct();
        birthDayStruct.setStart(start);
        birthDayStruct.setEnd(end);
        birthDayStruct.setSelect(Calendar.getInstance());
        birthDayPickDialog.setData(birthDayStruct);


        birthDayPickDialog.setCustomDataListener(new BirthDayPickDialog.CustomDataListener()
        {
            @Override
            public void stringSelect(String year, String month,
                                     String day)
            {
                // Stored exactly as the picker's three strings joined with '-', the same form the
                // birthday row parses when it is tapped again.
                birthdayTv.setText(year + "-" + month + "-" + day);
                personInfo.setBirthday(year + "-" + month + "-" + day);
                getArguments().putSerializable(PERSON_INFO, personInfo);
            }
        });
    }

    /**
     * Sends the last stored updatedTime, or 0 when none has been stored yet. On error, districts
     * keeps its previous value and only the callback, if any, is told of the failure.
     */
    public void getDistricts(final CityCallback cityCallback)
    {
        int districtUpdateTime = SharedPref.getInt(DISTRICT_UPDATE_TIME, 0);

        getDingPersonInfoApi().getDistricts(districtUpdateTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new BaseSubscriber<BaseResponse<CustomDoubleDataPickDialog.Districts>>()
                        {
                            @Override
                            public void onError(Throwable e)
                            {
                                super.onError(e);
                                if (cityCallback != null)
                                {
                                    cityCallback.failed();
                                }
                            }

                            @Override
                            public void onNext(
                                    BaseResponse<CustomDoubleDataPickDialog.Districts> ret)
                            {
                                Gson gson = new Gson();
                                // Code 0 means the response carries a list: it replaces districts,
                                // and both its updatedTime and its province list as JSON are saved
                                // for the next request and for offline use.
                                if (ret.getCode() == 0)
                                {
                                    districts = ret.getData();

                                    SharedPref.setInt(DISTRICT_UPDATE_TIME,
                                            districts.getUpdatedTime());
                                    SharedPref.setString(DISTRICTS,
                                            gson.toJson(districts.getAllDistricts()));
                                } else
                                {
                                    // Any other code rebuilds districts from the saved JSON when
                                    // there is some, with no selection set. With nothing saved,
                                    // districts keeps whatever value it had.
                                    String localCity = SharedPref.getString(DISTRICTS, "");
                                    if (!TextUtils.isEmpty(localCity))
                                    {
                                        ArrayList<CustomDoubleDataPickDialog.Province>
                                                allLocalDistricts =
                                                gson.fromJson(localCity,
                                                        new TypeToken<ArrayList<CustomDoubleDataPickDialog.Province>>()
                                                        {
                                                        }.getType());

                                        districts = new CustomDoubleDataPickDialog.Districts();
                                        districts.setAllDistricts(allLocalDistricts);
                                    }
                                }

                                // Success and failure are decided by whether any list is available
                                // now, whichever branch supplied it.
                                if (cityCallback != null)
                                {
                                    if (districts != null)
                                    {
                                        cityCallback.success();
                                    } else
                                    {
                                        cityCallback.failed();
                                    }
                                }
                            }

                            @Override
                            public void onFinally()
                            {

                            }
                        });
    }

    /**
     * Returns before the views exist. Otherwise it takes personInfo back from the arguments, so
     * whatever was last stored there is what gets shown. A sex code other than 1 or 2 leaves the
     * sex text as it was.
     */
    public void refreshView()
    {
        if (getView() == null)
        {
            return;
        }
        personInfo = (PersonInfo) getArguments().getSerializable(PERSON_INFO);
        if (personInfo != null)
        {
            personName.setText(personInfo.getProfileName());
            if (personInfo.getSex() == SEX_MALE)
            {
                sexTv.setText(R.string.ding_person_info_sex_male);
            } else if (personInfo.getSex() == SEX_FAMALE)
            {
                sexTv.setText(R.string.ding_person_info_sex_famale);
            }
            birthdayTv.setText(personInfo.getBirthday());
            cityTv.setText(personInfo.getLocationInfo());
            mobileTv.setText(personInfo.getMobileNum());
        }

    }

    /**
     * Empty names are ignored, and a name is trimmed before storing. The arguments are updated
     * even when refreshView returns early, so the next initViews shows the new name.
     */
    public void setPersonName(String personName)
    {
        if (!TextUtils.isEmpty(personName))
        {
            PersonInfo personInfo = (PersonInfo) getArguments().getSerializable(PERSON_INFO);
            personInfo.setProfileName(personName.trim());
            getArguments().putSerializable(PERSON_INFO, personInfo);
            refreshView();
        }
    }

    /**
     * Works like setPersonName, except the number is stored without trimming.
     */
    public void setPersonMobile(String mobile)
    {
        if (!TextUtils.isEmpty(mobile))
        {
            PersonInfo personInfo = (PersonInfo) getArguments().getSerializable(PERSON_INFO);
            personInfo.setMobileNum(mobile);
            getArguments().putSerializable(PERSON_INFO, personInfo);
            refreshView();
        }
    }

    /**
     * Does nothing when no profile is loaded. An error or a response that is not a success only
     * shows a failure toast and keeps the screen open.
     */
    public void updatePersonInfo()
    {
        if (personInfo != null)
        {
            dingLoaddingDialog.show(getChildFragmentManager(), dingLoaddingDialog.getClass()
                    .getSimpleName());

            getDingPersonInfoApi().updatePersonInfo(personInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseSubscriber<BaseResponse<RespPersonInfo>>()
                    {
                        @Override
                        public void onError(Throwable e)
                        {
                            super.onError(e);
                            DingToast.show("保存失败");

                        }

                        @Override
                        public void onFinally()
                        {
                            dingLoaddingDialog.dismiss();
                        }

                        @Override
                        public void onNext(BaseResponse<RespPersonInfo> personInfoBaseResponse)
                        {
                            if (personInfoBaseResponse.isSuccess())
                            {
                                // onNext runs on the main thread because of observeOn, so this
                                // Handler posts to the main looper. The local database write,
                                // toast and exit run after onNext returns.
                                final Handler handler = new Handler();

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        UserInfoDBController.getInstance(getActivity())
                                                .insertPersonInfo(personInfo);

                                        DingToast.show("保存成功");
                                        ((PersonInfoActivity) getActivity()).justBack();
                                    }
                                });

                            } else
                            {
                                DingToast.show("保存失败");
                            }
                        }
                    });
        }
    }
}
