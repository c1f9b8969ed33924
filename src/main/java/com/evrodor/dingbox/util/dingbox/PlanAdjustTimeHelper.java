/*
 * Groups medication plans into dose time slots and checks the spacing between slots. The
 * constructor splits each non-deleted plan into per-time entries, sorts them by time and merges
 * entries with equal time strings into MedPlanTimeItem slots held in medPlanTimeItems.
 * checkMedPlanListValid regroups an edited slot list and requires that a medicine recurs no sooner
 * than 2 hours and that adjacent slots lie at least 1 hour apart, including across midnight.
 * updateMedPlanTimeItems replaces the slots, and getResultMedplans folds them back into one
 * MedPlan per plan with its list of times.
 */
package com.evrodor.dingbox.util.dingbox;

import android.text.TextUtils;

import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.evrodor.dingbox.base.database.bean.MedPlanTimeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlanAdjustTimeHelper {
    private ArrayList<MedPlanTimeItem> medPlanTimeItems;
    private ArrayList<MedPlan> originMedPlans;
    private ArrayList<MedPlan> resultMedPlans;

    /**
     * Outcome of checkMedPlanListValid: result holds the regrouped slots only for TYPE_CORRECT and
     * is null for both error types; tips holds the user-facing message, empty on success.
     */
    public static class AdjustTimeResult {
        public static int TYPE_CORRECT = 0;
        public static int TYPE_DIFF_ONE_HOUR_ERROR = 1;
        public static int TYPE_SAME_TWO_HOUR_ERROR = 2;
        public ArrayList<MedPlanTimeItem> result;
        public int resultType;
        public String tips;

        public ArrayList<MedPlanTimeItem> getResult() {
            return result;
        }

        public int getResultType() {
            return resultType;
        }

        public String getTips() {
            return tips;
        }

        public boolean isCorrect() {
            return resultType == TYPE_CORRECT;
        }

        public boolean isDiffOneHourError() {
            return resultType == TYPE_DIFF_ONE_HOUR_ERROR;
        }

        public boolean isSameTwoHourError() {
            return resultType == TYPE_SAME_TWO_HOUR_ERROR;
        }

        public void setResult(ArrayList<MedPlanTimeItem> result) {
            this.result = result;
        }

        public void setResultType(int resultType) {
            this.resultType = resultType;
        }

        public void setTips(String tips) {
            this.tips = tips;
        }
    }


    public PlanAdjustTimeHelper(ArrayList<MedPlan> originMedPlans) {
        this.originMedPlans = originMedPlans;

        createMedPlanTimeItems();
    }

    /**
     * Flattens every medicine from the given slots, sorts them by time and rebuilds the slots, so
     * edited times are regrouped. Each new slot is compared only with the slot just before it,
     * then the last slot is compared with the first slot shifted a day. The first error found is
     * returned, otherwise a correct result with the rebuilt slots.
     */
    public static AdjustTimeResult checkMedPlanListValid(ArrayList<MedPlanTimeItem>
            medPlanTimeItems) {

        ArrayList<MedPlan> medPlans = new ArrayList<>();
        for (MedPlanTimeItem item : medPlanTimeItems) {
            medPlans.addAll(item.getMeds());
        }

        // Sorts by millisecond time; the grouping below relies on entries with the same time
        // string being adjacent after this sort.
        Collections.sort(medPlans, new Comparator<MedPlan>() {
            @Override
            public int compare(MedPlan t0, MedPlan t1) {
                return t0.getCurrentTimeMill() < t1.getCurrentTimeMill() ? -1
                        : (t0.getCurrentTimeMill() > t1.getCurrentTimeMill() ? 1 : 0);
            }
        });

        ArrayList<MedPlanTimeItem> resultMedPlanTimeItems = new ArrayList<>();
        int index = 0;
        while (index < medPlans.size()) {
            MedPlanTimeItem tmpMedPlan = new MedPlanTimeItem();
            MedPlan firstMed = medPlans.get(index);
            tmpMedPlan.setPlanId(firstMed.getMplanId());
            tmpMedPlan.setTimeMills(firstMed.getCurrentTimeMill());
            tmpMedPlan.setMedTime(firstMed.getCurrentTimeStr());
            tmpMedPlan.setStatus(firstMed.getStatus());
            ArrayList<MedPlan> sameTimeMedList = new ArrayList<>();
            // Collects the run of consecutive entries whose time string equals the slot's first
            // entry; the inner loop advances index, so the outer loop always makes progress.
            while (index < medPlans.size() && TextUtils.equals(firstMed.getCurrentTimeStr(),
                    medPlans.get(index).getCurrentTimeStr())) {
                // The same medicine, by equals, appearing twice in one slot is a 2-hour error.
                if (sameTimeMedList.contains(medPlans.get(index))) {
                    return createWrongSameTimeResult();
                }
                sameTimeMedList.add(medPlans.get(index));
                // The first slot has nothing before it, so only later slots get spacing checks.
                if (resultMedPlanTimeItems.size() != 0) {
                    int lastIndex = resultMedPlanTimeItems.size() - 1;
                    MedPlanTimeItem lastItem = resultMedPlanTimeItems.get(lastIndex);
                    // A medicine also in the previous slot needs a 2-hour gap: previous 08:00 and
                    // this slot 09:30 gives a limit of 07:30, 08:00 is later, so the 2-hour error
                    // is returned; at 10:00 the limit is 08:00 and passes because the check is
                    // strict.
                    if (lastItem.getMeds().contains(medPlans.get(index))) {
                        long minus2H = 2 * 60 * 60 * 1000;
                        long tmpTime = tmpMedPlan.getTimeMills() - minus2H;
                        if (lastItem.getTimeMills() > tmpTime) {
                            return createWrongSameTimeResult();
                        }
                    } else {
                        // Different medicines need 1 hour: previous 08:00 and this slot 09:00
                        // gives a limit of 08:00, which passes; 08:30 gives 07:30 and fails.
                        long minus1H = 60 * 60 * 1000;
                        long tmpTime = tmpMedPlan.getTimeMills() - minus1H;
                        if (lastItem.getTimeMills() > tmpTime) {
                            return createWrongTimeResult();
                        }
                    }

                }
                index++;
            }
            tmpMedPlan.setMeds(sameTimeMedList);

            resultMedPlanTimeItems.add(tmpMedPlan);
        }
        // 第一天，最后一天对比时间
        if (resultMedPlanTimeItems.size() >= 2) {
            MedPlanTimeItem firstDayMedPlan = resultMedPlanTimeItems.get(0);

            MedPlanTimeItem lastDayMedPlan = resultMedPlanTimeItems.get
                    (resultMedPlanTimeItems.size() - 1);
            for (MedPlan med : lastDayMedPlan.getMeds()) {
                if (firstDayMedPlan.getMeds().contains(med)) {
                    long add24H = 24 * 60 * 60 * 1000;
                    long tmpTime = firstDayMedPlan.getTimeMills() + add24H;
                    long add2H = 2 * 60 * 60 * 1000;
                    if (tmpTime < lastDayMedPlan.getTimeMills() + add2H) {
                        return createWrongSameTimeResult();
                    }
                } else {
                    long add24H = 24 * 60 * 60 * 1000;
                    long tmpTime = firstDayMedPlan.getTimeMills() + add24H;
                    long add1H = 60 * 60 * 1000;
                    if (tmpTime < lastDayMedPlan.getTimeMills() + add1H) {
                        return createWrongTimeResult();
                    }
                }
            }
        }

        return createCorrectTimeResult(resultMedPlanTimeItems);
    }

    public static AdjustTimeResult createCorrectTimeResult(ArrayList<MedPlanTimeItem>
            medPlanTimeItems) {
        // Success carries empty tips and the validated slots.
        AdjustTimeResult result = new AdjustTimeResult();
        result.setTips("");
        result.setResult(medPlanTimeItems);
        result.setResultType(AdjustTimeResult.TYPE_CORRECT);
        return result;
    }

    /**
     * Same grouping as checkMedPlanListValid but without spacing checks, applied to the entries
     * createMedPlanListByTime returns for each non-deleted plan; an empty or all-deleted input
     * leaves an empty slot list.
     */
    private void createMedPlanTimeItems() {
        ArrayList<MedPlan> medPlanList = new ArrayList();

        for (MedPlan item : originMedPlans) {
            if (!item.isDel()) {
                ArrayList<MedPlan> splitItems = item.createMedPlanListByTime();
                medPlanList.addAll(splitItems);
            }
        }


        Collections.sort(medPlanList, new Comparator<MedPlan>() {
            @Override
            public int compare(MedPlan t0, MedPlan t1) {
                return t0.getCurrentTimeMill() < t1.getCurrentTimeMill() ? -1
                        : (t0.getCurrentTimeMill() > t1.getCurrentTimeMill() ? 1 : 0);
            }
        });

        medPlanTimeItems = new ArrayList<>();
        int index = 0;
        while (index < medPlanList.size()) {
            MedPlanTimeItem tmpMedPlan = new MedPlanTimeItem();
            MedPlan firstMed = medPlanList.get(index);
            // A slot takes plan id, time and status from its earliest entry only.
            tmpMedPlan.setPlanId(firstMed.getMplanId());
            tmpMedPlan.setTimeMills(firstMed.getCurrentTimeMill());
            tmpMedPlan.setMedTime(firstMed.getCurrentTimeStr());
            tmpMedPlan.setStatus(firstMed.getStatus());
            ArrayList<MedPlan> sameTimeMedList = new ArrayList<>();
            while (index < medPlanList.size() && TextUtils.equals(firstMed.getCurrentTimeStr(),
                    medPlanList.get(index).getCurrentTimeStr())) {
                sameTimeMedList.add(medPlanList.get(index));
                index++;
            }
            tmpMedPlan.setMeds(sameTimeMedList);

            medPlanTimeItems.add(tmpMedPlan);
        }
    }

    /**
     * Both error factories return a null result, so callers must check resultType before using
     * getResult().
     */
    public static AdjustTimeResult createWrongSameTimeResult() {
        AdjustTimeResult result = new AdjustTimeResult();
        result.setTips("医生提醒：相同的药服药时间需间隔2小时");
        result.setResult(null);
        result.setResultType(AdjustTimeResult.TYPE_SAME_TWO_HOUR_ERROR);
        return result;
    }

    public static AdjustTimeResult createWrongTimeResult() {
        AdjustTimeResult result = new AdjustTimeResult();
        result.setTips("医生提醒：服药时间需间隔1小时");
        result.setResult(null);
        result.setResultType(AdjustTimeResult.TYPE_DIFF_ONE_HOUR_ERROR);
        return result;
    }

    public ArrayList<MedPlanTimeItem> getMedPlanTimeItems() {
        return medPlanTimeItems;
    }

    public ArrayList<MedPlan> getResultMedplans() {
        // Rebuilt on each call. The first slot's medicines seed the list with their times reset; a
        // later medicine equal to one already present adds its slot time to that stored object,
        // and a new one is reset and appended. Example: slots 08:00 {A, B} and 12:00 {A} give A
        // with 08:00 and 12:00, and B with 08:00. The MedPlan objects inside the slots are
        // modified, and with no slots null is returned.
        resultMedPlans = null;
        for (MedPlanTimeItem tmpMedPlanTime : medPlanTimeItems) {
            if (resultMedPlans == null) {
                resultMedPlans = new ArrayList<>();
                resultMedPlans.addAll(tmpMedPlanTime.getMeds());
                for (MedPlan med : resultMedPlans) {
                    med.setPlanTimes(null);
                    med.addPlanTimes(tmpMedPlanTime.getMedTime());
                }
            } else {
                for (MedPlan med : tmpMedPlanTime.getMeds()) {
                    if (resultMedPlans.contains(med)) {
                        int index = resultMedPlans.indexOf(med);
                        resultMedPlans.get(index).addPlanTimes(tmpMedPlanTime.getMedTime());
                    } else {
                        med.setPlanTimes(null);
                        med.addPlanTimes(tmpMedPlanTime.getMedTime());
                        resultMedPlans.add(med);
                    }
                }
            }
        }
        return resultMedPlans;
    }

    /**
     * Stores the list as given; later getResultMedplans calls read it.
     */
    public void updateMedPlanTimeItems(ArrayList<MedPlanTimeItem> items) {
        this.medPlanTimeItems = items;
    }
}
