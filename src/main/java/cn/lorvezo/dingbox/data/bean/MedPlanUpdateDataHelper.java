/*
 * Turns medication plans into time slots and back, and classifies the edits between an original
 * plan list and a new one. The static helpers flatten slots, sort plans by time and group them
 * into validated MedPlanTimeItem slots. The instance methods share state across calls.
 * getMergedPlans needs timeItems, which come from buildTimeItems (which needs setOldPlans) or from
 * setTimeItems. Once getMergedPlans has filled mergedPlans, getUpdateMedPlanWithAction works on it
 * instead of originalPlans and sets handleType. isFullSync and isUpdateOnly read handleType and
 * throw until that call has run.
 */
package cn.lorvezo.dingbox.data.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MedPlanUpdateDataHelper {
    /**
     * -1 means unset. getUpdateMedPlanWithAction stores 1, 2 or 3 here, and getCurrentHandleType
     * refuses to read -1.
     */
    public int handleType = -1;
    private ArrayList<MedPlan> newPlans;
    private ArrayList<MedPlan> originalPlans;
    private ArrayList<MedPlanTimeItem> timeItems;
    /**
     * Stays null until getMergedPlans runs over a non-empty timeItems. While it is null,
     * getUpdateMedPlanWithAction works on originalPlans.
     */
    private ArrayList<MedPlan> mergedPlans;
    /**
     * Searched by equals in getUpdateMedPlanWithAction to detect changed plan times.
     */
    private ArrayList<MedPlan> oldPlans;


    public MedPlanUpdateDataHelper(ArrayList<MedPlan> originalPlans, ArrayList<MedPlan> newPlans) {
        this.newPlans = newPlans;
        this.originalPlans = originalPlans;
    }

    /**
     * Concatenates the items' plan lists in item order, so a plan that sits in several slots
     * appears once per slot.
     */
    public static ArrayList<MedPlan> flattenPlans(ArrayList<MedPlanTimeItem> items) {
        ArrayList<MedPlan> plans = new ArrayList<>();
        for (MedPlanTimeItem item : items) {
            plans.addAll(item.getPlans());
        }
        return plans;
    }

    /**
     * Sorts the given list in place by getCurrentTimeMill, ascending, and returns that same list.
     * Collections.sort is stable, so plans with equal times keep their input order.
     */
    public static ArrayList<MedPlan> sortByTime(ArrayList<MedPlan> plans) {
        Collections.sort(plans, new Comparator<MedPlan>() {
            public int compareByTime(MedPlan m1, MedPlan m2) {
                if (m1.getCurrentTimeMill() < m2.getCurrentTimeMill()) {
                    return -1;
                } else if (m1.getCurrentTimeMill() == m2.getCurrentTimeMill()) {
                    return 0;
                } else {
                    return 1;
                }
            }

            @Override
            public int compare(MedPlan lhs, MedPlan rhs) {
                return this.compareByTime(lhs, rhs);
            }

        });
        return plans;
    }

    /**
     * Groups adjacent plans that share a getCurrentTimeStr label into slots, so each label forms a
     * single slot only when the input is time-sorted. Returns null when a slot holds an equal plan
     * twice. It also returns null when a slot is less than two hours after the previous slot and
     * they share a plan, or less than one hour after it otherwise. Example: previous slot at 08:00
     * and this one at 09:30 with the same plan gives 08:00 > 07:30, so null. With different plans,
     * 08:00 > 08:30 is false and the slot is kept.
     */
    public static ArrayList<MedPlanTimeItem> groupIntoTimeItems(ArrayList<MedPlan> newPlans) {
        ArrayList<MedPlanTimeItem> result = new ArrayList<>();

        int i = 0;
        while (i < newPlans.size()) {
            MedPlanTimeItem timeItem = new MedPlanTimeItem();
            MedPlan plan = newPlans.get(i);
            // The slot's fields are taken from its first plan only, and startMillis receives the
            // plan id as it stands.
            timeItem.setStartMillis(plan.getMplanId());
            timeItem.setTimeMillis(plan.getCurrentTimeMill());
            timeItem.setLabel(plan.getCurrentTimeStr());
            timeItem.setCount(plan.getStatus());
            ArrayList<MedPlan> plans = new ArrayList<>();
            // The first pass compares plan with itself and always matches, so i advances at least
            // once per slot and the outer loop ends.
            while (i < newPlans.size()) {
                if (!TextUtils.equals(plan.getCurrentTimeStr(), newPlans.get(i).getCurrentTimeStr())) {
                    break;
                }
                if (plans.contains(newPlans.get(i))) {
                    return null;
                } else {
                    plans.add(newPlans.get(i));
                    // The spacing check runs once per added plan, so a single plan repeated from
                    // the previous slot is enough to demand the two-hour gap.
                    if (result.size() != 0) {
                        MedPlanTimeItem pre = result.get(result.size() - 1);
                        if (pre.getPlans().contains(newPlans.get(i))) {
                            if (pre.getTimeMillis() > timeItem.getTimeMillis() - 2 * 60 * 60 * 1000L) {
                                return null;
                            }
                        } else {
                            if (pre.getTimeMillis() > timeItem.getTimeMillis() - 1 * 60 * 60 * 1000L) {
                                return null;
                            }
                        }
                    }
                    i++;
                }
            }
            timeItem.setPlans(plans);
            result.add(timeItem);
        }

        // the last item must keep its distance to the first item of the next day
        if (result.size() >= 2) {
            MedPlanTimeItem first = result.get(0);
            MedPlanTimeItem last = result.get(result.size() - 1);
            for (MedPlan plan : last.getPlans()) {
                if (first.getPlans().contains(plan)) {
                    // With a shared plan, the last slot may be at most 22 hours after the first,
                    // otherwise 23. Example: first at 00:30 and last at 23:00 sharing a plan gives
                    // 24:30 < 25:00, so null.
                    if (first.getTimeMillis() + 24 * 60 * 60 * 1000L < last.getTimeMillis() + 2 * 60 * 60 * 1000L) {
                        return null;
                    }
                } else {
                    if (first.getTimeMillis() + 24 * 60 * 60 * 1000L < last.getTimeMillis() + 1 * 60 * 60 * 1000L) {
                        return null;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Guards every read of handleType by throwing RuntimeException while it is still -1.
     */
    private int getCurrentHandleType() {
        if (handleType == -1) {
            throw new RuntimeException("should call getUpdateMedPlanWithAction before getCurrentHandleType");
        }
        return this.handleType;
    }

    /**
     * Tags plans in place and returns them. The base list is mergedPlans if built, else
     * originalPlans. Each new plan absent from the base gets action 3 and status 3. Each base plan
     * gets status 1 and an action chosen by the branches below. The result lists the additions
     * first, then the whole base list.
     */
    public ArrayList<MedPlan> getUpdateMedPlanWithAction() {
        ArrayList<MedPlan> plans;
        if (mergedPlans != null) {
            plans = mergedPlans;
        } else {
            plans = originalPlans;
        }
        ArrayList<MedPlan> add = new ArrayList<>();
        for (MedPlan plan : newPlans) {
            if (!plans.contains(plan)) {
                plan.setAction(3);
                plan.setStatus(3);
                plan.setOldMplanItemId(plan.getMplanItemId());
                add.add(plan);
            }
        }

        for (MedPlan plan : plans) {
            // An item id of 0 counts as absent even when newPlans holds an equal plan.
            if (plan.getMplanItemId() == 0 || newPlans.indexOf(plan) == -1) {
                plan.setAction(2);
            } else {
                if (newPlans.get(newPlans.indexOf(plan)).describeDose().equals(plan.describeDose())) {
                    plan.setAction(0);
                    if (mergedPlans != null) {
                        // If indexOf returns -1, get throws, so oldPlans must be set and hold an
                        // equal plan whenever mergedPlans exists and the dose is unchanged.
                        MedPlan oldPlan = oldPlans.get(oldPlans.indexOf(plan));
                        // 时间可能被修改
                        String timesText = plan.sortedPlanTimesText();
                        String oldText = oldPlan.sortedPlanTimesText();
                        if (!timesText.equals(oldText)) {
                            plan.setAction(4);
                        }
                    }
                } else {
                    plan.setAction(1);
                }
            }
            plan.setStatus(1);
            // 保存原始id
            plan.setOldMplanItemId(plan.getMplanItemId());
        }

        // Empty newPlans gives 2 before the next test, which 0 == 0 would also pass. 1 means no
        // new plan matched the base list, and 3 means at least one did.
        if (newPlans.size() == 0) {
            handleType = 2;
        } else if (add.size() == newPlans.size()) {
            handleType = 1;
        } else {
            handleType = 3;
        }
        add.addAll(plans);
        return add;
    }

    public void setOldPlans(ArrayList<MedPlan> oldPlans) {
        this.oldPlans = oldPlans;
    }

    /**
     * Requires setOldPlans. It skips delete-action plans, expands the rest with splitByPlanTimes,
     * sorts them by time and groups adjacent equal labels like groupIntoTimeItems. It runs no
     * duplicate or spacing checks, so it never returns null, and its result also replaces
     * timeItems.
     */
    public ArrayList<MedPlanTimeItem> buildTimeItems() {
        ArrayList<MedPlan> items = new ArrayList<>();
        for (MedPlan plan : oldPlans) {
            if (plan.isDeleteAction()) {
                continue;
            }
            items.addAll(plan.splitByPlanTimes());
        }
        Collections.sort(items, new Comparator<MedPlan>() {
            public int compareByTime(MedPlan m1, MedPlan m2) {
                if (m1.getCurrentTimeMill() < m2.getCurrentTimeMill()) {
                    return -1;
                } else if (m1.getCurrentTimeMill() == m2.getCurrentTimeMill()) {
                    return 0;
                } else {
                    return 1;
                }
            }

            @Override
            public int compare(MedPlan lhs, MedPlan rhs) {
                return this.compareByTime(lhs, rhs);
            }

        });

        timeItems = new ArrayList<>();
        int i = 0;
        while (i < items.size()) {
            MedPlanTimeItem timeItem = new MedPlanTimeItem();
            MedPlan plan = items.get(i);
            timeItem.setStartMillis(plan.getMplanId());
            timeItem.setTimeMillis(plan.getCurrentTimeMill());
            timeItem.setLabel(plan.getCurrentTimeStr());
            timeItem.setCount(plan.getStatus());
            ArrayList<MedPlan> plans = new ArrayList<>();
            while (i < items.size()) {
                if (!TextUtils.equals(plan.getCurrentTimeStr(), items.get(i).getCurrentTimeStr())) {
                    break;
                }
                plans.add(items.get(i));
                i++;
            }
            timeItem.setPlans(plans);
            timeItems.add(timeItem);
        }
        return timeItems;
    }

    public void setTimeItems(ArrayList<MedPlanTimeItem> timeItems) {
        this.timeItems = timeItems;
    }

    /**
     * True for handleType 2 (empty newPlans) or 1 (no new plan matched the base list). Type 3
     * gives false.
     */
    public boolean isFullSync() {
        return getCurrentHandleType() == 2 || getCurrentHandleType() == 1;
    }

    public boolean isUpdateOnly() {
        return getCurrentHandleType() == 1;
    }

    /**
     * Folds timeItems into one entry per equal plan. Each plan's times are cleared when it is
     * first seen, then every slot label it appears in is appended. Example: slots L1 [A, B] and L2
     * [A] give A with L1 and L2, and B with L1. An empty timeItems leaves mergedPlans null and
     * returns null. mergedPlans is kept between calls, so a second call appends the labels again.
     */
    public ArrayList<MedPlan> getMergedPlans() {
        MedPlan existing;
        for (MedPlanTimeItem item : timeItems) {
            if (mergedPlans == null) {
                mergedPlans = new ArrayList<>();
                mergedPlans.addAll(item.getPlans());
                for (MedPlan plan : mergedPlans) {
                    plan.setPlanTimes(null);
                    plan.appendPlanTime(item.getLabel());
                }
            } else {
                for (MedPlan plan : item.getPlans()) {
                    if (mergedPlans.contains(plan)) {
                        existing = mergedPlans.get(mergedPlans.indexOf(plan));
                        existing.appendPlanTime(item.getLabel());
                    } else {
                        plan.setPlanTimes(null);
                        plan.appendPlanTime(item.getLabel());
                        mergedPlans.add(plan);
                    }
                }
            }
        }
        return mergedPlans;
    }
}
