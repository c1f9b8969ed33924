/*
 * Groups a category name with its item strings and exposes them as one flat list, with the name
 * first.
 */
package com.evrodor.dingbox.base.database.bean;

import java.util.ArrayList;
import java.util.List;

public class PlanDetailDrug {
    public PlanDetailDrug(String categoryName) {
        this.mCategoryName = categoryName;
    }

    public void addItem(String s) {
        mCategoryItem.add(s);
    }

    /**
     * Position 0 is the category name and position i is item i-1. Example: with two items,
     * getItemCount is 3 and getItem(2) returns the second item.
     */
    public String getItem(int position) {
        return position == 0 ? mCategoryName : mCategoryItem.get(position - 1);
    }

    public String getmCategoryName() {
        return mCategoryName;
    }

    public int getItemCount() {
        return 1 + mCategoryItem.size();
    }

    private String mCategoryName;
    private List<String> mCategoryItem = new ArrayList<>();
}
