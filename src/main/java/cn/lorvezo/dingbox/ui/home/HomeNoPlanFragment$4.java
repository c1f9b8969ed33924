package cn.lorvezo.dingbox.ui.home;

import rx.Subscriber;

/**
 * Carousel timer subscriber. Errors and completion are ignored.
 */
class HomeNoPlanFragment$4 extends Subscriber {
    final HomeNoPlanFragment fragment;

    HomeNoPlanFragment$4(HomeNoPlanFragment fragment) {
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
        // Ticks can arrive after the fragment loses its activity, and page changes must run on the
        // UI thread.
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().runOnUiThread(new HomeNoPlanFragment$4$1(this));
        }
    }
}
