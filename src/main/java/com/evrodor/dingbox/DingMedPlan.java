/*
 * Input object that callers fill and that createMedPlan turns into a database MedPlan with a
 * Medicine attached. The frequency comes from the number of plan times, and the status, fasting,
 * bedtime and first-double fields get fixed values. Conversion throws an exception when a field is
 * missing or a time is not strict HH:mm.
 */
package com.evrodor.dingbox;

import android.text.TextUtils;

import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.evrodor.dingbox.base.database.bean.Medicine;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class DingMedPlan {

    public String medicineName;//药品名称

    public int loopTime;//服药间隔天数

    public String dosePerTime;//一次服药剂量

    public String doseUnit;//一次剂量单位

    public int totalDays;// 药品计划所持续时间

    public String[] planTimes;//服药时间

    final private static int NO_FIRST_DOUBLE = 0;// 0-无

    /**
     * 将传入的参数转换为MedPlan
     *
     * @return MedPlan
     * @throws Exception 数据不完整 或者 时间格式不对
     */
    public MedPlan createMedPlan() throws Exception {
        MedPlan medPlan = new MedPlan();
        medPlan.setDosePerTime(dosePerTime);
        medPlan.setLoopTime(loopTime);
        medPlan.setFrequency(planTimes.length);// 服药时间个数即为服药频率
        medPlan.setDoseUnit(doseUnit);
        medPlan.setMdctDays(totalDays);
        medPlan.setPlanTimes(planTimes);
        medPlan.setStatus(1);
        medPlan.setFastingType(0);
        medPlan.setIsBedtime(0);
        medPlan.setFirstDouble(NO_FIRST_DOUBLE);

        if (isCompleted()) {

            // Non-lenient parsing rejects out-of-range fields such as "25:00", and the index check
            // rejects trailing text such as "08:30x", which parse alone would accept.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            format.setLenient(false);

            for (String planTime : planTimes) {

                ParsePosition position = new ParsePosition(0);
                if (format.parse(planTime, position) == null
                        || position.getIndex() != planTime.length()) {
                    throw new ParseException("Unparseable date: " + planTime, position.getIndex());
                }
            }

            Medicine medicine = new Medicine();
            medicine.setMedicineName(medicineName);
            medPlan.setMedicine(medicine);

        } else {
            throw new Exception("not completed data");
        }
        return medPlan;
    }

    protected boolean isCompleted() {
        // A zero loopTime or totalDays counts as missing, as does an empty planTimes array.
        return (!TextUtils.isEmpty(medicineName) && loopTime != 0
                && !TextUtils.isEmpty(dosePerTime) && !TextUtils.isEmpty(doseUnit)
                && totalDays != 0 && planTimes.length != 0);
    }
}
