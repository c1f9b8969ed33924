/*
 * Pager adapter for the first-page banner carousel. setDate puts three image resource ids into
 * arrayList and expands them with CycleViewpager.createCycleData into banners. Every page is built
 * from banners, and getCount uses its size. Each page is an inflated ImageView whose image is
 * loaded from the resource id at that position.
 */
package com.evrodor.dingcare.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrodor.dingcare.R;
import com.evrodor.dingcare.utils.ImageLoader;
import com.evrodor.dingcare.view.CycleViewpager;

import java.util.ArrayList;
import java.util.LinkedList;

public class FirstPageBannerAdapter extends PagerAdapter {
    private Context mContext;
    private CycleViewpager mViewPager;

    ArrayList arrayList;
    LinkedList banners;

    /**
     * Both lists start empty, so getCount is zero and no page is built until setDate runs.
     */
    public FirstPageBannerAdapter(Context mContext, CycleViewpager mViewPager) {
        this.mContext = mContext;
        this.mViewPager = mViewPager;

        if (arrayList == null) {
            this.arrayList = new ArrayList();
        }
        if (banners == null) {
            this.banners = new LinkedList();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object returned by instantiateItem is the ImageView itself, so it can be cast
        // and removed directly.
        container.removeView((View) object);
        Log.e("FirstPageBannerAdapter", "destroyItem: " + position);
    }

    @Override
    public int getCount() {
        return this.banners.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE, so every page is rebuilt after notifyDataSetChanged. setDate
        // replaces the whole list, so this is needed.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView holder = (ImageView) View.inflate(mContext, R.layout.item_banner, null);
        container.addView(holder, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageLoader.getInstance().loadImageForRes(
                mContext.getResources(),
                (Integer) this.banners.get(position), holder);
        return holder;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the page view itself as its key.
        return view.equals(object);
    }

    public void setDate() {
        // Clearing first makes each call replace the data rather than append another set of
        // banners.
        arrayList.clear();
        banners.clear();

        arrayList.add(R.mipmap.ding_care_banner_one);
        arrayList.add(R.mipmap.ding_care_banner_two);
        arrayList.add(R.mipmap.ding_care_banner_three);

        this.banners.addAll(CycleViewpager.createCycleData(this.arrayList));

        notifyDataSetChanged();

        // With n entries in banners, a limit of n minus one keeps every page other than the
        // current one attached, so pages are not destroyed and reloaded while cycling; this is
        // skipped when fewer than two source images exist.
        if (this.arrayList.size() >= 2)
            mViewPager.setOffscreenPageLimit(this.banners.size() - 1);
    }

}
