/*
 * Frame layout that switches between a content state and three state views: progress, error and
 * empty. The state view ids come from XML attributes or fall back to default ids. After inflation,
 * any state view not already present is inflated from a default layout and appended, and then
 * content is shown. setStatus picks which children are visible and makes every other child
 * INVISIBLE. The error view's retry button calls the RefreshListener, and the empty view's text
 * comes from the empty_msg attribute or from setEmptyString.
 */
package cn.lorvezo.mydoctor.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lorvezo.mydoctor.common.R;

/**
 * 网络监听，有网，无网，loading,empty的状态布局
 */

public class NetStatusViewLayout extends FrameLayout{


    /**
     * Set only by readAttributes, which only the XML constructor calls.
     */
    private int emptyViewId, errorViewId, progressViewId;
    private String emptyMessage;

    private RefreshListener refreshListener;

    public NetStatusViewLayout(Context context) {
        super(context);
    }

    public NetStatusViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void showChildView(int viewId) {
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            // For content, every child whose id is not one of the three state ids is shown, so
            // several content children can be visible together; for the other states only the
            // child with the exact id is shown. INVISIBLE keeps children in the layout, so the
            // frame's size does not change between states.
            if(viewId == R.id.net_content_view) {
                childView.setVisibility(isContentView(childView) ? VISIBLE : INVISIBLE);
            } else {
                childView.setVisibility(childView.getId() == viewId ? VISIBLE : INVISIBLE);
            }

        }
    }

    private void addStateView(int viewId, int layoutId) {
        // findViewById searches this layout and all its descendants, so a view with that id
        // anywhere inside stops the default from being inflated.
        View targetView = findViewById(viewId);
        if (targetView == null) {
            targetView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
            targetView.setId(viewId);
            addView(targetView);
            // Binding happens only for a newly inflated default, and only when the id is the
            // default one; a custom error or empty id gets no retry listener and no message.
            bindRetryButton(viewId, targetView);
            bindEmptyMessage(viewId, targetView);

        }
    }

    private void bindRetryButton(int viewId, View parentView) {
        if(viewId == R.id.net_error_view) {
            parentView.findViewById(R.id.id_call_service).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click with no listener set does nothing.
                    if (refreshListener != null) {
                        refreshListener.onRefreshNet();
                    }
                }
            });
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NetStatusViewLayout);
        // -1 marks an absent attribute, which is then replaced by the default id.
        int empty = a.getResourceId(R.styleable.NetStatusViewLayout_empty, -1);
        int error = a.getResourceId(R.styleable.NetStatusViewLayout_error, -1);
        int progress = a.getResourceId(R.styleable.NetStatusViewLayout_progress, -1);
        emptyViewId = empty == -1 ? R.id.net_empty_view : empty;
        errorViewId = error == -1 ? R.id.net_error_view : error;
        progressViewId = progress == -1 ? R.id.net_progress_view : progress;
        emptyMessage = a.getString(R.styleable.NetStatusViewLayout_empty_msg);
        a.recycle();
    }

    private boolean isContentView(View childView) {
        return childView.getId() != progressViewId
                && childView.getId() != emptyViewId
                && childView.getId() != errorViewId;
    }

    private void addDefaultViews() {
        addStateView(progressViewId, R.layout.common_default_progress_layout);
        addStateView(emptyViewId, R.layout.common_default_empty_layout);
        addStateView(errorViewId, R.layout.common_default_net_error_layout);
    }

    private void bindEmptyMessage(int viewId, View parentView) {
        if(viewId == R.id.net_empty_view) {
            if (!TextUtils.isEmpty(emptyMessage)) {
                ((DoctorTextView)parentView.findViewById(R.id.empty_msg)).setText(emptyMessage);
            }
        }
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public boolean isProgressShowing() {
        // Checks only the progress view's own visibility, not whether this layout or its ancestors
        // are shown.
        return findViewById(progressViewId) != null && findViewById(progressViewId).getVisibility() == VISIBLE;
    }


    @Override
    protected void onFinishInflate() {
        // The XML children are already attached here, so the default state views are appended
        // after them and draw on top.
        super.onFinishInflate();
        addDefaultViews();
        // 3 selects the content state.
        setStatus(3);
    }

    public void setEmptyString(int emptyId){
        setEmptyString(getResources().getString(emptyId));
    }

    public void setEmptyString(String message){
        TextView textView = (TextView) findViewById(R.id.empty_msg);
        // If the empty_msg view is missing or the message is empty, the text stays unchanged.
        if(textView != null && !TextUtils.isEmpty(message)) {
            textView.setText(message);
        }
    }

    // 0: progress, 1: error, 2: empty, 3: content
    public void setStatus(int newStatus){
        // Values outside 0 to 3 change nothing.
        switch (newStatus) {
            case 0:
                showChildView(progressViewId);
                break;
            case 1:
                showChildView(errorViewId);
                break;
            case 2:
                showChildView(emptyViewId);
                break;
            case 3:
                showChildView(R.id.net_content_view);
                break;
        }
    }


    /**
     * Notified when the error view's retry button, id_call_service, is clicked.
     */
    public interface RefreshListener {
        void onRefreshNet();
    }
}
