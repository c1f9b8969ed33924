/*
 * Works out what changed between the plans stored for the currently bound box and an edited
 * working copy, for syncing. The constructor loads the stored plans and clones them into the
 * working list, which the caller edits or replaces with setCurrentMedPlans.
 * getUpdateMedPlanWithAction then stamps action, status and old item id on each working plan,
 * marks stored plans missing from the working list as deleted, and records a handle type for the
 * whole change. The isAdd, isAllDel, isChangeless and isEdit queries throw until that call has
 * run. Plans are matched with MedPlan.equals.
 */
package com.evrodor.dingbox.base.database.bean;

import android.content.Context;

import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.PlanDataHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class MedPlanGetActionHelper {
    public static final int ACTION_CHANGED = 1;
    public static final int ACTION_CHANGELESS = 0;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_NEW = 2;
    /**
     * Action for a kept plan whose settings string is equal but whose sorted times differ; the
     * following constants are handle types for the whole change.
     */
    public static final int ACTION_TIME_CHANGED = 4;
    public static final int ADD = 2;
    public static final int ADD_ALL_DEL = 1;
    public static final int CHANGELESS = 4;
    public static final int EDIT = 3;
    /**
     * -1 means getUpdateMedPlanWithAction has not run yet; getCurrentHandleType throws in that
     * state.
     */
    public int currentHandleType = -1;
    private ArrayList<MedPlan> currentMedPlans;
    private ArrayList<MedPlan> originMedPlans;
    private ArrayList<MedPlan> targetMedPlans;

    public MedPlanGetActionHelper(Context context) {
        // Working plans are clones, so action and status stamps on them stay apart from the stored
        // plans. The clones are shallow, though, so medicine objects and planTimes arrays stay
        // shared until replaced.
        this.originMedPlans = (ArrayList<MedPlan>) PlanDataHelper.getCurrentPlansWithOutDate(context, BoxDBController.getInstance(context).getCurrentBindBoxDevices().getHwid());
        this.currentMedPlans = new ArrayList();
        Iterator localIterator = this.originMedPlans.iterator();
        while (localIterator.hasNext()) {
            this.currentMedPlans.add(((MedPlan) localIterator.next()).getClone());
        }
    }

    private int getCurrentHandleType() {
        if (this.currentHandleType == -1) {
            throw new RuntimeException("should call getUpdateMedPlanWithAction before getCurrentHandleType");
        }
        return this.currentHandleType;
    }

    /**
     * Stamps the stored plan objects themselves with delete action, status 3 and their own item id
     * as old id, for every stored plan with no equal working plan.
     */
    private ArrayList<MedPlan> getDeletedPlans() {
        ArrayList localArrayList = new ArrayList();
        Iterator localIterator = this.originMedPlans.iterator();
        while (localIterator.hasNext()) {
            MedPlan localMedPlan = (MedPlan) localIterator.next();
            if (!this.currentMedPlans.contains(localMedPlan)) {
                localMedPlan.setAction(ACTION_DELETE);
                localMedPlan.setStatus(3);
                localMedPlan.setOldMplanItemId(localMedPlan.getMplanItemId());
                localArrayList.add(localMedPlan);
            }
        }
        return localArrayList;
    }

    public ArrayList<MedPlan> getCurrentMedplans() {
        return this.currentMedPlans;
    }

    public ArrayList<MedPlan> getUpdateMedPlanWithAction() {
        this.targetMedPlans = new ArrayList();
        // Computed before the loop because the handle type below compares its size with the stored
        // count.
        ArrayList deletedPlans = getDeletedPlans();
        Iterator localIterator = this.currentMedPlans.iterator();
        while (localIterator.hasNext()) {
            MedPlan currentPlan = (MedPlan) localIterator.next();
            // New when the plan has no item id or no stored plan equals it. Otherwise the settings
            // strings, including medicine id, decide between changed and unchanged, and an
            // unchanged plan is promoted to time-changed if its sorted times differ.
            if ((currentPlan.getMplanItemId() == 0) || (this.originMedPlans.indexOf(currentPlan) == -1)) {
                currentPlan.setAction(ACTION_NEW);
            } else if (this.originMedPlans.get(this.originMedPlans.indexOf(currentPlan)).resultStringForChangeDrugAdd().equals(currentPlan.resultStringForChangeDrugAdd())) {
                currentPlan.setAction(ACTION_CHANGELESS);
                MedPlan originPlan = this.originMedPlans.get(this.originMedPlans.indexOf(currentPlan));
                if (!currentPlan.getOrderPlanTimes2String().equals(originPlan.getOrderPlanTimes2String())) {
                    currentPlan.setAction(ACTION_TIME_CHANGED);
                }
            } else {
                currentPlan.setAction(ACTION_CHANGED);
            }
            currentPlan.setStatus(1);
            // For a new plan this records 0, since its item id is 0.
            currentPlan.setOldMplanItemId(currentPlan.getMplanItemId());
        }
        // Example: 3 stored plans with all 3 deleted gives ADD_ALL_DEL; with 1 deleted gives EDIT;
        // with none deleted gives EDIT only if some working plan has a non-zero action, else
        // CHANGELESS. No stored plans gives ADD.
        if (this.originMedPlans.size() == 0) {
            this.currentHandleType = ADD;
        } else if (this.originMedPlans.size() == deletedPlans.size()) {
            this.currentHandleType = ADD_ALL_DEL;
        } else if (deletedPlans.size() == 0) {
            // nothing deleted: an edit only if some remaining plan has an action
            this.currentHandleType = CHANGELESS;
            localIterator = this.currentMedPlans.iterator();
            while (localIterator.hasNext()) {
                if (((MedPlan) localIterator.next()).getAction() != ACTION_CHANGELESS) {
                    this.currentHandleType = EDIT;
                    break;
                }
            }
        } else {
            this.currentHandleType = EDIT;
        }
        // The returned list holds working plans first, then deleted ones.
        this.targetMedPlans.addAll(this.currentMedPlans);
        this.targetMedPlans.addAll(deletedPlans);
        return this.targetMedPlans;
    }

    /**
     * True for both a fresh add and a replace-everything change.
     */
    public boolean isAdd() {
        return (getCurrentHandleType() == ADD) || (getCurrentHandleType() == ADD_ALL_DEL);
    }

    public boolean isAllDel() {
        return getCurrentHandleType() == ADD_ALL_DEL;
    }

    public boolean isChangeless() {
        return getCurrentHandleType() == CHANGELESS;
    }

    public boolean isEdit() {
        return getCurrentHandleType() == EDIT;
    }

    /**
     * Replaces the working list compared on the next getUpdateMedPlanWithAction call.
     */
    public void setCurrentMedPlans(ArrayList<MedPlan> currentMedPlans) {
        this.currentMedPlans = currentMedPlans;
    }
}
