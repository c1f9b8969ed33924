package cn.lorvezo.dingbox.ui.home;

class HomeNoPlanFragment$4$1 implements Runnable {
    final HomeNoPlanFragment$4 subscriber;

    HomeNoPlanFragment$4$1(HomeNoPlanFragment$4 subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void run() {
        // Wraps from the last page back to the first. imgesUrls must be non-empty here or the
        // modulo throws ArithmeticException.
        this.subscriber.fragment.mViewPager.setCurrentItem((this.subscriber.fragment.mViewPager.getCurrentItem() + 1) % this.subscriber.fragment.imgesUrls.size());
    }
}
