package cn.lorvezo.mydoctor.base.fragment.list;

import android.view.View;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.fragment.BaseStatusLoaderFragment;

/**
 * 所有使用加载器加载Data的List页面基类
 */
public abstract class BaseLoaderListFragment<D extends BaseResponse> extends BaseStatusLoaderFragment<D>
    implements View.OnClickListener{
}
