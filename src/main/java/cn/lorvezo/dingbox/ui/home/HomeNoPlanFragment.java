package cn.lorvezo.dingbox.ui.home;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.LocalConfig;
import cn.lorvezo.dingbox.common.ViewUtil;
import cn.lorvezo.dingbox.data.response.ResCampaignPics;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.plan.DrugPlanActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.relex.circleindicator.CircleIndicator;

import rx.Observable;
import rx.Subscription;

/**
 * Home screen shown when no plan exists. It holds a rotating banner of campaign images, an add
 * button and a status card that the BoxHomeActivity callbacks fill in.
 */
public class HomeNoPlanFragment extends BaseFragment
	implements BoxHomeActivity.HomePicCallBack, BoxHomeActivity.StatusCallBack {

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

	private HomeNoPlanFragment$NoPlanPagerAdapter mAdapter;
	private CircleIndicator indicator;
	private Subscription refreshSubscription;

	/**
	 * The pager adapter holds this same list by reference, so it is always cleared and refilled in
	 * place and never reassigned.
	 */
	List<String> imgesUrls = new ArrayList<>();

	private void resizeBanner() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Banner width is 53.33% of the screen width and height is 1.372 times that. On a 1080 px
		// wide screen this gives 575 x 790 px.
		float width = displayMetrics.widthPixels * 0.5333f;
		float height = width * 1.372f;

		// LinearLayout params, so the pager's parent must be a LinearLayout.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) width, (int) height);
		layoutParams.topMargin = ViewUtil.dpToPx(getActivity(), 63.0f);
		mViewPager.setLayoutParams(layoutParams);
	}

	final void openDrugPlan() {
		DrugPlanActivity.startView(getActivity());

	}

	public static HomeNoPlanFragment newInstance(ArrayList<String> urls) {
		HomeNoPlanFragment fragment = new HomeNoPlanFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("noPlanImageUrls_key", urls);
		fragment.g(bundle);
		return fragment;
	}

	/**
	 * Nulling the field after unsubscribing makes repeated calls no-ops.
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
		mAdapter = new HomeNoPlanFragment$NoPlanPagerAdapter(getActivity(), imgesUrls);
		mViewPager.setAdapter(mAdapter);
		indicator.setViewPager(mViewPager);
		mAdapter.a(indicator.getDataSetObserver());

		resizeBanner();

		addButton = (TextView) view.findViewById(R.id.ding_activity_home_addButton);
		addButton.setVisibility(View.VISIBLE);

		mCardView = (CardView) view.findViewById(R.id.ding_activity_home_statuslayout);
		mStatusTips = (TextView) view.findViewById(R.id.ding_activity_home_statuslayout_tips);
		mStatusSubTips = (TextView) view.findViewById(R.id.ding_activity_home_statuslayout_subTips);
		mStatusButton = (ImageView) view.findViewById(R.id.ding_activity_home_statuslayout_button);
		mStatusTagIcon = (ImageView) view.findViewById(R.id.ding_activity_home_statuslayout_tagicon);

		addButton.setOnClickListener(new HomeNoPlanFragment$1(this));

		((RelativeLayout)view.findViewById(R.id.ding_topbar)).setBackgroundColor(getResources().getColor(R.color.ding_bg));
		mTitleView = (TextView) view.findViewById(R.id.tv_title);
		mNextButton = (TextView) view.findViewById(R.id.tv_next);
		mBackButton = view.findViewById(R.id.iv_back);
		mBackButton.setBackgroundResource(R.drawable.ding_user_icon);
		mBackButton.setOnClickListener(new HomeNoPlanFragment$2(this));

		mNextButton.setBackgroundResource(R.drawable.ding_title_detail_select);
		mNextButton.setOnClickListener(new HomeNoPlanFragment$3(this));
	}

	@Override
	public void onCampaignPicsLoaded(ResCampaignPics images) {
		List<String> urls = new ArrayList<>();
		// With no response, the URLs come from the last list cached under "noplanurls_key" as one
		// ';'-joined string.
		if (images == null) {
			//使用本地缓存的图片url
			urls = Arrays.asList(LocalConfig.getStringConfig(getActivity(), "noplanurls_key").split(";"));
			//从后台获取图片,并在本地缓存图片url
		} else if (images.getNoMplanImgUrls() != null && !images.getNoMplanImgUrls().isEmpty()) {
			// Builds the cache string alongside the list, so [a, b] is stored as "a;b". A URL must
			// not contain ';' or it splits apart when read back.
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
		// An empty result, including a response with no URLs, stops the rotation but leaves the
		// images already shown in place.
		if (!urls.isEmpty()) {
			imgesUrls.clear();
			imgesUrls.addAll(urls);
			mAdapter.notifyDataSetChanged();
			startCarousel();
		} else {
			stopCarousel();
		}
	}

	@Override
	public void showStatus(String tips, String subtips, int tagicon, int btnBg, View.OnClickListener listener) {
		mStatusTips.setText(tips);
		mStatusButton.setOnClickListener(listener);
		mStatusButton.setBackgroundResource(btnBg);
		mStatusTagIcon.setImageResource(tagicon);

		mCardView.setVisibility(View.VISIBLE);
		// TextUtils.isEmpty also covers null, so a missing subtitle hides its line.
		if (TextUtils.isEmpty(subtips)) {
			mStatusSubTips.setVisibility(View.GONE);
		} else {
			mStatusSubTips.setVisibility(View.VISIBLE);
			mStatusSubTips.setText(subtips);
		}
	}

	@Override
	public void onStatusChanged(int status) {
		BoxHomeActivity bha = (BoxHomeActivity) getActivity();
		if (bha.getCurrentStatus() == status) {
			mCardView.setVisibility(View.GONE);
		}
	}

	@Override
	public void initData() {
		mTitleView.setText(R.string.ding_boxdefaultname);
		// The URLs passed to newInstance are used first, and an empty list falls back to the
		// cached URLs. Without arguments nothing is loaded.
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
		// Cancelling the old timer first keeps only one subscription alive, so reloads never stack
		// faster rotations.
		stopCarousel();
		refreshSubscription = Observable.a(3L, TimeUnit.SECONDS).b(new HomeNoPlanFragment$4(this));
	}

	@Override
	public void g() {
		super.g();
		// Ends the rotation timer so ticks stop posting page changes.
		stopCarousel();
	}
}
