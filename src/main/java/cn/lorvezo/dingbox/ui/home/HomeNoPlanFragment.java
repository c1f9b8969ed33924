/*
 * Shows the home screen used when no drug plan exists: an image banner that advances by itself, a
 * status card, and top-bar buttons for user info and a settings sheet. Banner URLs come either
 * from the fragment arguments in initData or from onCampaignPicsLoaded. That callback either reads
 * the semicolon-joined list cached in LocalConfig or caches a fresh one. Both paths fill the
 * shared imgesUrls list that NoPlanPagerAdapter reads, notify the adapter and restart the
 * carousel. The carousel is an Rx interval whose ticks hop to the UI thread to move the pager one
 * page forward, wrapping to the first page. initViews must run before initData and before any
 * callback, because those use the adapter and views it creates.
 */
package cn.lorvezo.dingbox.ui.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.DingBoxService;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.LocalConfig;
import cn.lorvezo.dingbox.common.Utils;
import cn.lorvezo.dingbox.common.ViewUtil;
import cn.lorvezo.dingbox.data.response.ResCampaignPics;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.dialog.DingToast;
import cn.lorvezo.dingbox.ui.plan.DrugPlanActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.relex.circleindicator.CircleIndicator;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class HomeNoPlanFragment extends BaseFragment
	implements BoxHomeActivity.HomePicCallBack, BoxHomeActivity.StatusCallBack {

	/**
	 * Read and moved directly by NextPageRunnable on each carousel tick.
	 */
	ViewPager mViewPager;

	private TextView mStatusTips;
	private TextView mStatusSubTips;
	private ImageView mStatusButton;
	private ImageView mStatusTagIcon;
	private CardView mCardView;
	private TextView addButton;

	private TextView mTitleView;
	private TextView mNextButton;
	private View mBackButton;

	private NoPlanPagerAdapter mAdapter;
	private CircleIndicator indicator;
	/**
	 * Handle of the running carousel interval. It is null or unsubscribed whenever no carousel
	 * runs, which stopCarousel checks.
	 */
	private Subscription refreshSubscription;

	/**
	 * Shared by reference with NoPlanPagerAdapter, so it is changed in place with clear and addAll
	 * and never reassigned. The adapter must be notified after each change.
	 */
	List<String> imgesUrls = new ArrayList<>();

	/**
	 * Sizes the pager to 53.33% of screen width, with height 1.372 times that width. For example,
	 * a 1080 px wide screen gives 575.96, truncated to 575 px wide, and 790.2, truncated to 790 px
	 * high, plus a 63 dp top margin.
	 */
	private void resizeBanner() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float width = displayMetrics.widthPixels * 0.5333f;
		float height = width * 1.372f;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) width, (int) height);
		layoutParams.topMargin = ViewUtil.dpToPx(getActivity(), 63.0f);
		mViewPager.setLayoutParams(layoutParams);
	}

	final void openDrugPlan() {
		DrugPlanActivity.startView(getActivity());

	}

	/**
	 * Stores the URL list under the same key initData reads back. An ArrayList is passed because
	 * putSerializable needs a Serializable value.
	 */
	public static HomeNoPlanFragment newInstance(ArrayList<String> urls) {
		HomeNoPlanFragment fragment = new HomeNoPlanFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("noPlanImageUrls_key", urls);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Unsubscribes and clears the handle. When nothing runs it does nothing, so startCarousel can
	 * always call it first.
	 */
	public void stopCarousel() {
		if (refreshSubscription != null && !refreshSubscription.isUnsubscribed()) {
			refreshSubscription.unsubscribe();
			refreshSubscription = null;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.ding_activity_home_noplan;
	}

	@Override
	public void initViews(View view) {
		indicator = (CircleIndicator) view.findViewById(R.id.ding_activity_home_noplan_layout_indicator);
		mViewPager = (ViewPager) view.findViewById(R.id.ding_activity_home_noplan_layout_viewpager);
		// The adapter gets imgesUrls itself, not a copy, so later edits to that list appear after
		// notifyDataSetChanged.
		mAdapter = new NoPlanPagerAdapter(getActivity(), imgesUrls);
		mViewPager.setAdapter(mAdapter);
		indicator.setViewPager(mViewPager);
		// Lets the indicator redraw its dots when the page count changes.
		mAdapter.registerDataSetObserver(indicator.getDataSetObserver());

		// Runs after the adapter is set and replaces the pager's layout params with the computed
		// size.
		resizeBanner();

		addButton = (TextView) view.findViewById(R.id.ding_activity_home_addButton);
		addButton.setVisibility(View.VISIBLE);

		mCardView = (CardView) view.findViewById(R.id.ding_activity_home_statuslayout);
		mStatusTips = (TextView) view.findViewById(R.id.ding_activity_home_statuslayout_tips);
		mStatusSubTips = (TextView) view.findViewById(R.id.ding_activity_home_statuslayout_subTips);
		mStatusButton = (ImageView) view.findViewById(R.id.ding_activity_home_statuslayout_button);
		mStatusTagIcon = (ImageView) view.findViewById(R.id.ding_activity_home_statuslayout_tagicon);

		addButton.setOnClickListener(new AddPlanClickListener(this));

		((RelativeLayout)view.findViewById(R.id.ding_topbar)).setBackgroundColor(getResources().getColor(R.color.ding_bg));
		mTitleView = (TextView) view.findViewById(R.id.tv_title);
		mNextButton = (TextView) view.findViewById(R.id.tv_next);
		mBackButton = view.findViewById(R.id.iv_back);
		// The top bar's back slot is reused as the user-info button, and its next slot, below, as
		// the settings-sheet button.
		mBackButton.setBackgroundResource(R.drawable.ding_user_icon);
		mBackButton.setOnClickListener(new UserInfoClickListener(this));

		mNextButton.setBackgroundResource(R.drawable.ding_title_detail_select);
		mNextButton.setOnClickListener(new SettingClickListener(this));
	}

	@Override
	public void onCampaignPicsLoaded(ResCampaignPics images) {
		List<String> urls = new ArrayList<>();
		// A null response falls back to the cached string, split on ';', so a stored "a;b" yields
		// two URLs.
		if (images == null) {
			//使用本地缓存的图片url
			urls = Arrays.asList(LocalConfig.getStringConfig(getActivity(), "noplanurls_key").split(";"));
			//从后台获取图片,并在本地缓存图片url
		} else if (images.getNoMplanImgUrls() != null && !images.getNoMplanImgUrls().isEmpty()) {
			// Builds the cache string while copying into urls. For example, [a, b, c] is stored as
			// "a;b;c", which the null branch splits back apart.
			String noplanurl = null;
			for (int i = 0; i < images.getNoMplanImgUrls().size(); i++) {
				if (i == 0)
					noplanurl = images.getNoMplanImgUrls().get(i);
				else
					noplanurl = noplanurl + ";" + images.getNoMplanImgUrls().get(i);
				urls.add(images.getNoMplanImgUrls().get(i));
			}
			LocalConfig.putStringConfig(getActivity(), "noplanurls_key", noplanurl);
		}
		// Only a non-empty result replaces the shown list. Otherwise the old images stay in the
		// adapter but the carousel stops.
		if (!urls.isEmpty()) {
			imgesUrls.clear();
			imgesUrls.addAll(urls);
			mAdapter.notifyDataSetChanged();
			startCarousel();
		} else {
			stopCarousel();
		}
	}

	/**
	 * Fills and reveals the status card. A null or empty subtips hides the second line instead of
	 * showing blank text.
	 */
	@Override
	public void showStatus(String tips, String subtips, int tagicon, int btnBg, View.OnClickListener listener) {
		mStatusTips.setText(tips);
		mStatusButton.setOnClickListener(listener);
		mStatusButton.setBackgroundResource(btnBg);
		mStatusTagIcon.setImageResource(tagicon);

		mCardView.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(subtips)) {
			mStatusSubTips.setVisibility(View.GONE);
		} else {
			mStatusSubTips.setVisibility(View.VISIBLE);
			mStatusSubTips.setText(subtips);
		}
	}

	@Override
	public void onStatusChanged(int status) {
		// Hides the status card only when the reported status equals the activity's current
		// status.
		BoxHomeActivity bha = (BoxHomeActivity) getActivity();
		if (bha.getStatus() == status) {
			mCardView.setVisibility(View.GONE);
		}
	}

	@Override
	public void initData() {
		mTitleView.setText(R.string.ding_boxdefaultname);
		if (getArguments() != null && getArguments().getSerializable("noPlanImageUrls_key") != null) {
			ArrayList<String> urls = (ArrayList<String>) getArguments().getSerializable("noPlanImageUrls_key");
			if (urls != null && !urls.isEmpty()) {
				imgesUrls.addAll(urls);
				mAdapter.notifyDataSetChanged();
				startCarousel();
			} else {
				onCampaignPicsLoaded(null);
			}
		}
	}

	// Advances the banner every 3 seconds.
	public void startCarousel() {
		// Stopping first keeps at most one interval alive, so repeated loads don't stack timers.
		stopCarousel();
		// Observable.interval emits on RxJava's computation scheduler by default, so
		// CarouselSubscriber has to move page changes onto the UI thread.
		refreshSubscription = Observable.interval(3L, TimeUnit.SECONDS).subscribe(new CarouselSubscriber(this));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends the ticks once the views are gone, so no tick reaches the torn-down pager.
		stopCarousel();
	}

	/**
	 * Opens plan editing only while the box service is connected, and shows a toast while it is
	 * connecting or disconnected. If there is no service yet, it launches the SDK and reports the
	 * outcome through LaunchResultListener.
	 */
	static class AddPlanClickListener implements View.OnClickListener {
	    final HomeNoPlanFragment fragment;

	    AddPlanClickListener(HomeNoPlanFragment fragment) {
	        this.fragment = fragment;
	    }

	    @Override
	    public void onClick(View view) {
	        DingBoxService boxService = BoxManager.getInstance(this.fragment.getActivity()).getService();
	        if (boxService != null) {
	            // Checked first: neither connected nor connecting. The next branch can then treat
	            // isConnecting alone as the in-progress case.
	            if (!boxService.isConnected() && !boxService.isConnecting()) {
	                DingToast.makeToast(1, this.fragment.getString(R.string.ding_addmed_noconnect), 300).show();
	            } else if (boxService.isConnecting()) {
	                DingToast.makeToast(1, this.fragment.getString(R.string.ding_connectting), 300).show();
	            } else {
	                this.fragment.openDrugPlan();
	            }
	            return;
	        }
	        BoxManager.getInstance(this.fragment.getActivity()).launch(new LaunchResultListener(this));
	    }

	    static class LaunchResultListener implements BoxManager.LauchSDKListener {
	        final AddPlanClickListener clickListener;

	        LaunchResultListener(AddPlanClickListener clickListener) {
	            this.clickListener = clickListener;
	        }

	        @Override
	        public void onLaunchStart() {
	        }

	        /**
	         * Even after a finished launch no plan screen opens. With BLE support it shows the
	         * not-connected toast and state, and otherwise it shows the Bluetooth-off state.
	         */
	        @Override
	        public void onLaunchFinished() {
	            if (((BoxHomeActivity) this.clickListener.fragment.getActivity()).isBleSupported()) {
	                DingToast.makeToast(1, this.clickListener.fragment.getString(R.string.ding_addmed_noconnect), 300).show();
	                ((BoxHomeActivity) this.clickListener.fragment.getActivity()).showNoConnect();
	                return;
	            }
	            ((BoxHomeActivity) this.clickListener.fragment.getActivity()).showBtClosed();
	        }
	    }
	}

	static class UserInfoClickListener implements View.OnClickListener {
	    final HomeNoPlanFragment fragment;

	    UserInfoClickListener(HomeNoPlanFragment fragment) {
	        this.fragment = fragment;
	    }

	    @Override
	    public void onClick(View view) {
	        // Opens the user-info screen of the separate com.evrodor.dingcare app by explicit
	        // component. startActivity throws ActivityNotFoundException if that app is absent.
	        Intent intent_main = new Intent("android.intent.action.MAIN");
	        intent_main.putExtra("boxStatus", 101);
	        intent_main.addCategory("android.intent.category.LAUNCHER");
	        intent_main.setComponent(new ComponentName("com.evrodor.dingcare", "com.evrodor.dingcare.user.ui.activity.UserInfoActivity"));
	        this.fragment.getActivity().startActivity(intent_main);
	    }
	}

	static class SettingClickListener implements View.OnClickListener {
	    final HomeNoPlanFragment fragment;

	    SettingClickListener(HomeNoPlanFragment fragment) {
	        this.fragment = fragment;
	    }

	    @Override
	    public void onClick(View view) {
	        // The settings sheet opens only when Utils.isFastClick returns false.
	        if (!Utils.isFastClick()) {
	            // false marks that no plans exist, so the sheet disables its plan items. "home"
	            // selects the home stop-plans handler.
	            HomeSettingDialog.newInstance(false, "home").show(this.fragment.getFragmentManager());
	        }
	    }
	}

	/**
	 * Receives interval ticks. onError and onCompleted are empty, so the carousel ends only
	 * through unsubscribing.
	 */
	static class CarouselSubscriber extends Subscriber {
	    final HomeNoPlanFragment fragment;

	    CarouselSubscriber(HomeNoPlanFragment fragment) {
	        this.fragment = fragment;
	    }

	    @Override
	    public void onError(Throwable throwable) {
	    }

	    @Override
	    public void onNext(Object object) {
	        onTick((Long) object);
	    }

	    @Override
	    public void onCompleted() {
	    }

	    public void onTick(Long aLong) {
	        // getActivity is null once the fragment is detached, and the tick is dropped then.
	        if (this.fragment.getActivity() != null) {
	            this.fragment.getActivity().runOnUiThread(new NextPageRunnable(this));
	        }
	    }

	    static class NextPageRunnable implements Runnable {
	        final CarouselSubscriber subscriber;

	        NextPageRunnable(CarouselSubscriber subscriber) {
	            this.subscriber = subscriber;
	        }

	        @Override
	        public void run() {
	            // Wraps with modulo. With 3 images, page 2 moves to (2 + 1) % 3 = 0, the first
	            // page.
	            this.subscriber.fragment.mViewPager.setCurrentItem((this.subscriber.fragment.mViewPager.getCurrentItem() + 1) % this.subscriber.fragment.imgesUrls.size());
	        }
	    }
	}

	/**
	 * Pages are plain ImageViews loaded by Glide. Each page view is also its key object, which
	 * isViewFromObject compares by identity.
	 */
	class NoPlanPagerAdapter extends PagerAdapter {
	    private Context context;
	    private List<String> imgUrls;
	    private int[] landPageSizes;

	    public NoPlanPagerAdapter(Context context, List<String> urls) {
	        this.context = context;
	        this.imgUrls = urls;
	        this.landPageSizes = computePageSizes();
	    }

	    /**
	     * Each page is 35.2% of screen height tall, and 0.7446 of that height wide. For example, a
	     * 1920 px tall screen gives 675 px high and 502 px wide. This is computed once in the
	     * constructor.
	     */
	    private int[] computePageSizes() {
	        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
	        int pageH = (int) (((float) displayMetrics.heightPixels) * 0.352f);
	        return new int[]{(int) (((float) pageH) * 0.7446f), pageH};
	    }

	    @Override
	    public int getCount() {
	        return this.imgUrls.size();
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        ImageView imageView = new ImageView(this.context);
	        ViewPager.LayoutParams viewPagerParams = new ViewPager.LayoutParams();
	        viewPagerParams.width = this.landPageSizes[0];
	        viewPagerParams.height = this.landPageSizes[1];
	        imageView.setLayoutParams(viewPagerParams);
	        // FIT_XY stretches each image to the fixed page size, regardless of its aspect ratio.
	        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	        // The placeholder stays visible until Glide finishes loading the URL for this
	        // position.
	        Glide.with(this.context).load(this.imgUrls.get(position)).placeholder(R.drawable.ding_home_noplan_defaultpic1).into(imageView);
	        container.addView(imageView);
	        return imageView;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
	    }
	}
}
