/*
 * Feeds a RecyclerView with one mixed list of pending family requests and family members, choosing
 * a row type from each item's class and a matching holder layout. Request rows show who sent or
 * awaits the request and, for received ones, accept and refuse buttons; member rows show the name,
 * a notification dot and a colored medication status. Clicks are forwarded to the single
 * OnItemClick listener, which receives the request id or the member object. The list is replaced
 * wholesale through setData, and the last row of either type gets a bottom shadow background.
 */
package com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.net.bean.ResFamily;
import com.evrodor.dingbox.dingbox.net.bean.ResFamilyRequest;

import java.util.ArrayList;
import java.util.List;

public class FamilyRecordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds ResFamily and ResFamilyRequest items in display order; getData hands out this same
     * list, so edits made through it need a notify call before they show up.
     */
    private ArrayList<Object> data = new ArrayList<>();
    private static final int FAMILY_REQUEST_TYPE = 0;
    private static final int FAMILY_RECORD_TYPE = 1;
    private OnItemClick onItemClick;

    /**
     * Callbacks for row actions: accept and refuse get the familyApplyId of the tapped request
     * row, and the member callback gets the whole ResFamily.
     */
    public interface OnItemClick {
        void accept(int familyApplyId);

        void refuse(int familyApplyId);

        void onFamilyRecordItemClick(ResFamily resFamily);
    }

    public ArrayList<Object> getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = data.get(position);
        // The row type comes only from the item's runtime class; anything else falls back to the
        // base adapter's default type.
        if (item instanceof ResFamily) {
            return FAMILY_RECORD_TYPE;
        }

        if (item instanceof ResFamilyRequest) {
            return FAMILY_REQUEST_TYPE;
        }
        return super.getItemViewType(position);
    }

    public OnItemClick getOnItemClick() {
        return onItemClick;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == FAMILY_REQUEST_TYPE) {
            ResFamilyRequest resFamilyRequest = (ResFamilyRequest) data.get(holder
                    .getAdapterPosition());
            FamilyRequestHolder familyRequestHolder = (FamilyRequestHolder) holder;
            // Only the very last row of the whole list gets the shadow background; every other row
            // restores the background captured when the holder was built, since a recycled holder
            // may still carry the shadow from an earlier binding.
            if (position == getItemCount() - 1) {
                familyRequestHolder.itemLayout.setBackgroundResource(R.drawable
                        .ding_white_shadow_bg_down);
            } else {
                familyRequestHolder.itemLayout.setBackgroundDrawable(familyRequestHolder
                        .defaultBackground);
            }
            // A request this user sent shows the receiver's name and a waiting label with no
            // buttons; one this user received shows the sender's name and the accept and refuse
            // buttons.
            if (resFamilyRequest.isSender()) {
                familyRequestHolder.name.setText(resFamilyRequest.getReceiverName());
                familyRequestHolder.action.setText(R.string
                        .ding_person_info_add_family_wait_verify);
                familyRequestHolder.acceptRefuseContainer.setVisibility(View.GONE);
            } else {
                familyRequestHolder.name.setText(resFamilyRequest.getSenderName());
                familyRequestHolder.action.setText(R.string.ding_person_info_add_family_request);
                familyRequestHolder.acceptRefuseContainer.setVisibility(View.VISIBLE);
                familyRequestHolder.accept.setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != onItemClick) {
                            // The item is looked up again at click time through the holder's
                            // current adapter position, so the id matches the row even if rows
                            // moved after this binding.
                            ResFamilyRequest item = (ResFamilyRequest) data.get(holder
                                    .getAdapterPosition());
                            onItemClick.accept(item.familyApplyId);
                        }
                    }
                });

                familyRequestHolder.refuse.setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != onItemClick) {
                            ResFamilyRequest item = (ResFamilyRequest) data.get(holder
                                    .getAdapterPosition());
                            onItemClick.refuse(item.familyApplyId);
                        }
                    }
                });
            }

        } else if (getItemViewType(position) == FAMILY_RECORD_TYPE) {
            ResFamily resFamily = (ResFamily) data.get(holder.getAdapterPosition());
            final FamilyMemberHolder familyMemberHolder = (FamilyMemberHolder) holder;
            if (position == getItemCount() - 1) {
                familyMemberHolder.itemLayout.setBackgroundResource(R.drawable
                        .ding_white_shadow_bg_down);
            } else {
                familyMemberHolder.itemLayout.setBackgroundDrawable(familyMemberHolder
                        .defaultBackground);
            }
            familyMemberHolder.name.setText(resFamily.getProfileName());
            // The dot appears only when the member has a notification and is hidden otherwise, so
            // a recycled row never keeps a stale dot.
            familyMemberHolder.redPoint.setVisibility(resFamily.hasNotification() ? View.VISIBLE :
                    View.GONE);
            setRecordStatus(familyMemberHolder.familyStatus, resFamily);
            holder.itemView.setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != onItemClick) {
                        ResFamily item = (ResFamily) data.get(holder.getAdapterPosition());
                        onItemClick.onFamilyRecordItemClick(item);
                    }
                }
            });
            // Padding separates a member row that directly follows a request row. The > 0 test
            // keeps the first row from looking before the start of the list.
            if (holder.getAdapterPosition() > 0 && getItemViewType(holder.getAdapterPosition() -
                    1) == FAMILY_REQUEST_TYPE) {
                familyMemberHolder.padding.setVisibility(View.VISIBLE);
            } else {
                familyMemberHolder.padding.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the member's record flags to a status label and color. With records, the unknown,
     * advance and forgot flags are tested in that order and the first true one wins; without any
     * records the row shows the unknown state. For example, a member with records whose unknown
     * flag is false and advance flag is true gets the correct-state text.
     */
    public void setRecordStatus(TextView familyStatus, ResFamily resFamily) {
        if(resFamily.hasMedRecords()){
            if(resFamily.isUnknowRecord()){
                familyStatus.setText(R.string.ding_plan_detail_state_unknown);
                familyStatus.setTextColor(Color.parseColor("#f6b146"));
            } else if(resFamily.isAdvanceRecord()){
                familyStatus.setText(R.string.ding_plan_detail_state_correct);
                familyStatus.setTextColor(Color.parseColor("#00b2e3"));
            } else if(resFamily.isForgotRecord()){
                familyStatus.setText(R.string.ding_plan_detail_state_forget);
                familyStatus.setTextColor(Color.parseColor("#fa775c"));
            }
        } else {
            familyStatus.setText(R.string.ding_plan_detail_state_unknown);
            familyStatus.setTextColor(Color.parseColor("#f6b146"));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Any view type other than the request type inflates the member layout.
        if (viewType == FAMILY_REQUEST_TYPE) {
            return new FamilyRequestHolder(layoutInflater.inflate(R.layout.ding_family_request_item,
                    parent, false));
        } else {
            return new FamilyMemberHolder(layoutInflater.inflate(R.layout.ding_family_member_item,
                    parent, false));
        }
    }


    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * don't affect it, and then redraws every row.
     */
    public void setData(List<Object> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Caches the member row's views; defaultBackground keeps the layout's original background so
     * onBindViewHolder can restore it after the shadow was used.
     */
    public class FamilyMemberHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView familyStatus;
        private ImageView redPoint;
        private View padding;
        public View itemLayout;
        private Drawable defaultBackground;

        public FamilyMemberHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            familyStatus = (TextView) itemView.findViewById(R.id.family_status);
            redPoint = (ImageView) itemView.findViewById(R.id.red_point);
            padding = itemView.findViewById(R.id.padding);
            itemLayout = itemView.findViewById(R.id.item_view);
            defaultBackground = itemLayout.getBackground();
        }
    }

    /**
     * Caches the request row's views, including the container that holds both action buttons and
     * the layout's original background.
     */
    public class FamilyRequestHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView action;
        public TextView accept;
        public TextView refuse;
        public RelativeLayout acceptRefuseContainer;
        public View itemLayout;
        private Drawable defaultBackground;

        public FamilyRequestHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            action = (TextView) itemView.findViewById(R.id.action);
            accept = (TextView) itemView.findViewById(R.id.accept);
            refuse = (TextView) itemView.findViewById(R.id.refuse);
            acceptRefuseContainer = (RelativeLayout) itemView.findViewById(R.id
                    .accept_refuse_container);
            itemLayout = itemView.findViewById(R.id.item_view);
            defaultBackground = itemLayout.getBackground();
        }
    }

    /**
     * Replacing the listener takes effect on the next click, because each click handler reads this
     * field when it fires.
     */
    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }
}
