package cn.lorvezo.dingbox.ui.home;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.lorvezo.dingbox.R;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Pager over the fragment's URL list, held by reference so notifyDataSetChanged sees its current
 * contents.
 */
class HomeNoPlanFragment$NoPlanPagerAdapter extends PagerAdapter {
    private Context context;
    private List<String> imgUrls;
    private int[] landPageSizes;

    public HomeNoPlanFragment$NoPlanPagerAdapter(Context context, List<String> urls) {
        this.context = context;
        this.imgUrls = urls;
        this.landPageSizes = computePageSizes();
    }

    /**
     * Page height is 35.2% of the screen height and width is 74.46% of that. On a 1920 px tall
     * screen this gives 502 x 675 px. It is computed once, at construction.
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
        // Each page's key object is its own ImageView.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(this.context);
        ViewPager.LayoutParams viewPagerParams = new ViewPager.LayoutParams();
        viewPagerParams.width = this.landPageSizes[0];
        viewPagerParams.height = this.landPageSizes[1];
        imageView.setLayoutParams(viewPagerParams);
        // FIT_XY stretches every image to the fixed page size, ignoring its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.b(this.context).a(this.imgUrls.get(position)).a(R.drawable.ding_home_noplan_defaultpic1).a(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Removes the ImageView that instantiateItem added and returned as the key.
        container.removeView((View) object);
    }
}
