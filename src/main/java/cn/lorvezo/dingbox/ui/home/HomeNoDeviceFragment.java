/*
 * Shows the home screen for a user with no bound device: a carousel of campaign images, an add
 * button that opens the search-bind screen, a scan button whose result's "mac" extra is passed on
 * to binding, and a status card. Image URLs come from the fragment arguments, from campaign data
 * pushed through onCampaignPicsLoaded, or from a semicolon-joined string cached in LocalConfig.
 * The imageUrls list is shared by reference with the pager adapter, so it is refilled in place and
 * then followed by notifyDataSetChanged. initData and both callbacks use the views and adapter
 * that initViews sets up. The carousel is an RxJava interval subscription that startCarousel
 * replaces and onDestroyView cancels.
 */
package cn.lorvezo.dingbox.ui.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.LocalConfig;
import cn.lorvezo.dingbox.data.response.ResCampaignPics;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;
import cn.lorvezo.dingbox.ui.barcode.DeviceCaptureActivity;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.box.SearchBindActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

/**
 * Receives campaign pictures and status updates through the two BoxHomeActivity callback
 * interfaces.
 */
public class HomeNoDeviceFragment
    extends BaseFragment
    implements BoxHomeActivity.HomePicCallBack, BoxHomeActivity.StatusCallBack {

  final void openSearchBind() {
    SearchBindActivity.start(getActivity());
  }

  final void openScanCode() {
    // Request code 10 is never checked in onActivityResult, so any OK result that carries data is
    // handled as a scan result.
    startActivityForResult(new Intent(getActivity(), DeviceCaptureActivity.class), 10);
  }

  ViewPager viewPager;
  /**
   * The adapter holds this same instance, so it must be changed in place and never reassigned, or
   * the pager would keep showing the old list.
   */
  List<String> imageUrls = new ArrayList<>();
  private View backButton;

  private TextView addButton;
  private TextView nextButton;
  private TextView titleView;
  private CardView statusLayout;
  private ImageView statusTagIcon;
  private ImageView statusButton;
  private TextView statusTips;
  private TextView statusSubTips;
  private NoDevicePagerAdapter pagerAdapter;
  private Subscription carouselSubscription;

  private static final String KEY = "noDeviceImageUrls_key";

  public static HomeNoDeviceFragment newInstance(ArrayList<String> imageUrls) {
    HomeNoDeviceFragment fragment = new HomeNoDeviceFragment();
    Bundle bundle = new Bundle();
    // ArrayList is Serializable, which is why it can travel through putSerializable; initData
    // reads it back under the same key.
    bundle.putSerializable(KEY, imageUrls);
    fragment.setArguments(bundle);
    return fragment;
  }

  private void adjustPagerHeight() {
    // adjust pager' height
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    float screenWidth = metrics.widthPixels;
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams((int) screenWidth, (int) (0.8106f * screenWidth));
    viewPager.setLayoutParams(lp);
  }


  @Override public int getLayoutId() {
    return R.layout.ding_activity_home_nodevice;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK && data != null) {
      // Assumes the result intent has extras holding a "mac" string; that value goes straight to
      // the bind screen.
      String mac = data.getExtras().getString("mac");
      SearchBindActivity.startWithMac(getActivity(), mac);
    }
  }

  @Override public void initViews(View view) {
    RelativeLayout topbar = (RelativeLayout) view.findViewById(R.id.ding_topbar);
    topbar.setBackgroundColor(getResources().getColor(R.color.ding_bg));
    titleView = (TextView) view.findViewById(R.id.tv_title);
    nextButton = (TextView) view.findViewById(R.id.tv_next);
    backButton = view.findViewById(R.id.iv_back);
    backButton.setBackgroundResource(R.drawable.ding_user_icon);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Opens an explicit activity in another package with a "boxStatus" extra of 100 instead of
        // going back within this app.
        intent.putExtra("boxStatus", 100);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName("com.evrodor.dingcare",
            "com.evrodor.dingcare.user.ui.activity.UserInfoActivity");
        intent.setComponent(cn);
        getActivity().startActivity(intent);
      }
    });
    viewPager = (ViewPager) view.findViewById(R.id.ding_activity_home_nodevice_layout_viewpager);
    // At this point the list is still empty; initData or onCampaignPicsLoaded fills it later.
    pagerAdapter = new NoDevicePagerAdapter(getActivity(), imageUrls);
    viewPager.setAdapter(pagerAdapter);
    adjustPagerHeight();
    addButton = (TextView) view.findViewById(R.id.ding_activity_home_addButton);
    addButton.setVisibility(View.VISIBLE);
    statusLayout = (CardView) view.findViewById(R.id.ding_activity_home_statuslayout);
    statusTips = (TextView) view.findViewById(R.id.ding_activity_home_statuslayout_tips);
    statusSubTips = (TextView) view.findViewById(R.id.ding_activity_home_statuslayout_subTips);
    statusButton = (ImageView) view.findViewById(R.id.ding_activity_home_statuslayout_button);
    statusTagIcon = (ImageView) view.findViewById(R.id.ding_activity_home_statuslayout_tagicon);

    addButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openSearchBind();
      }
    });

    nextButton.setBackgroundResource(R.drawable.ding_scancode_bg);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openScanCode();
      }
    });
  }

  @Override public void onCampaignPicsLoaded(ResCampaignPics resPics) {
    List<String> picUrls = new ArrayList<>();
    // A null response means the local cache is used: the stored string is split on ';' into the
    // URL list.
    if (resPics == null) {
      // get data from local
      String local =
          LocalConfig.getStringConfig(getActivity(), "nodeviceurl_key");
      picUrls = Arrays.asList(local.split(";"));
    } else if (resPics.getUnboundImgUrls() != null && !resPics.getUnboundImgUrls().isEmpty()) {
      String configUrls = null;
      for (int i = 0; i < resPics.getUnboundImgUrls().size(); i++) {
        if (i == 0) {
          configUrls = resPics.getUnboundImgUrls().get(i);
        } else {
          configUrls += ";" + resPics.getUnboundImgUrls().get(i);
        }
        picUrls.add(resPics.getUnboundImgUrls().get(i));
      }
      LocalConfig.putStringConfig(getActivity(), "nodeviceurl_key", configUrls);
    }
    // A response whose URL list is null or empty leaves picUrls empty, so the carousel stops but
    // the images already shown stay in place.
    if (!picUrls.isEmpty()) {
      imageUrls.clear();
      imageUrls.addAll(picUrls);
      pagerAdapter.notifyDataSetChanged();
      startCarousel();
    } else {
      stopCarousel();
    }
  }

  @Override public void showStatus(String title, String subTitle, int iconResId, int bgResId,
      View.OnClickListener listener) {
    statusTips.setText(title);
    statusTagIcon.setImageResource(iconResId);
    statusButton.setBackgroundResource(bgResId);
    statusButton.setOnClickListener(listener);
    statusLayout.setVisibility(View.VISIBLE);
    // TextUtils.isEmpty treats both null and "" as empty, and in either case the subtitle row is
    // hidden instead of showing blank text.
    if (TextUtils.isEmpty(subTitle)) {
      statusSubTips.setVisibility(View.GONE);
    } else {
      statusSubTips.setVisibility(View.VISIBLE);
      statusSubTips.setText(subTitle);
    }
  }

  @Override public void onStatusChanged(int status) {
    // Hides the status card only when getStatus() equals the new status.
    if (((BoxHomeActivity) getActivity()).getStatus() == status) {
      statusLayout.setVisibility(View.GONE);
    }
  }

  @Override public void initData() {
    titleView.setText(R.string.ding_boxdefaultname);
    // Does nothing when there are no arguments or no stored list. A stored but empty list falls
    // back to the cached URLs by passing null to onCampaignPicsLoaded.
    if (getArguments() != null && getArguments().getSerializable(KEY) != null) {
      ArrayList<String> urls = (ArrayList<String>) (getArguments().getSerializable(KEY));
      if (urls != null && !urls.isEmpty()) {
        imageUrls.addAll(urls);
        pagerAdapter.notifyDataSetChanged();
        startCarousel();
      } else {
        onCampaignPicsLoaded(null);
      }
    }
  }

  void startCarousel() {
    // Cancels any earlier timer first, so repeated calls from initData and onCampaignPicsLoaded
    // never leave two timers moving the pager.
    stopCarousel();
    // Emits its first tick after three seconds and then every three seconds on RxJava's
    // computation scheduler. Because that is not the main thread, the page change is posted back
    // with runOnUiThread.
    carouselSubscription = Observable.interval(3L, TimeUnit.SECONDS)
        .subscribe(new Subscriber<Long>() {
          @Override public void onNext(Long aLong) {
            onTick(aLong);
          }

          @Override public void onError(Throwable e) {

          }

          @Override public void onCompleted() {

          }

          public void onTick(Long i) {
            // A tick that finds getActivity() null is dropped, and the timer keeps running.
            if (getActivity() != null) {
              getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                  int index = viewPager.getCurrentItem();
                  index++;
                  // The modulo wraps from the last page back to the first: with 3 images and
                  // current item 2, 3 % 3 gives 0. Callers start the carousel only after the list
                  // has been filled.
                  index = index % imageUrls.size();
                  viewPager.setCurrentItem(index);
                }
              });
            }
          }
        });
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Stops the timer when the views go away, so no later tick touches a viewPager that has been
    // torn down.
    stopCarousel();
  }

  /**
   * Sets the field back to null after unsubscribing. A second call, or a call before any start,
   * finds nothing live and does nothing.
   */
  public void stopCarousel() {
    //stop carousel
    if (carouselSubscription != null && !carouselSubscription.isUnsubscribed()) {
      carouselSubscription.unsubscribe();
      carouselSubscription = null;
    }
  }

  /**
   * Builds one full-size ImageView per page from the shared URL list. getCount reads the list's
   * current size, so changes show up after notifyDataSetChanged.
   */
  static class NoDevicePagerAdapter extends PagerAdapter {

    private List<String> imageUrls;
    Context context;

    public NoDevicePagerAdapter(Context ctx, List<String> imageUrls) {
      this.context = ctx;
      this.imageUrls = imageUrls;
    }

    @Override public int getCount() {
      return imageUrls.size();
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      ImageView iv = new ImageView(context);
      ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
      iv.setLayoutParams(lp);
      // FIT_XY stretches each image to fill the page, whose height startCarousel's pager sizing
      // has already fixed relative to the width.
      iv.setScaleType(ImageView.ScaleType.FIT_XY);
      iv.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Every page opens the same fixed web address on tap, whichever image it shows.
          context.startActivity(
              new Intent(Intent.ACTION_VIEW, Uri.parse("http://product.example")));
        }
      });

      String url = imageUrls.get(position);
      // Glide shows the default picture until the URL loads and also keeps it if the load fails.
      Glide.with(context)
          .load(url)
          .placeholder(R.drawable.ding_home_nodevice_defaultpic)
          .into(iv);
      container.addView(iv);
      return iv;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      // Works because instantiateItem returns the ImageView itself as the page key, and
      // isViewFromObject therefore compares by identity.
      container.removeView((View) object);
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }
}
