package com.evrodor.dingbox.outInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrodor.dingbox.DingMedPlan;
import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.evrodor.dingbox.base.database.dingboxdb.PlanDataHelper;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import standin.box.StandInBox;
import testing.Wait;

/** Jobs: makePlan() (PlanHelper), stopPlan() (StopReminderProcessor), hasPlan(). */
public class SdkPlanTest extends SdkTest {

    /**
     * everyDays becomes loopTime and days becomes totalDays; each "HH:mm" time gives one reminder
     * on the box.
     */
    static DingMedPlan plan(String name, int everyDays, int days, String... times) {
        DingMedPlan p = new DingMedPlan();
        p.medicineName = name;
        p.loopTime = everyDays;
        p.dosePerTime = "1";
        p.doseUnit = "tablet";
        p.totalDays = days;
        p.planTimes = times;
        return p;
    }

    private void makePlan(List<DingMedPlan> plans) {
        results.clear();
        director.makePlan(plans, callback);
        Wait.until("the plan result", () -> !results.isEmpty());
        assertEquals("makePlan 1000", results.get(0));
    }

    @Test
    public void makePlanSendsThePlanToTheBoxAndKeepsIt() {
        behindInit("13800000001");
        StandInBox box = bindBox();
        assertFalse(director.hasPlan());

        makePlan(Arrays.asList(plan("Aspirin", 1, 30, "08:00", "20:00"), plan("Metformin", 2, 10, "12:30")));
        // Each box reminder is five ints: seconds after midnight, total days, the day interval,
        // then two zeros. For example 12:30 every second day for ten days is {45000, 10, 2, 0, 0};
        // two plans with three times give three reminders in plan order.
        List<int[]> alarms = box.getReminders();
        assertEquals(3, alarms.size());
        assertArrayEquals(new int[]{8 * 3600, 30, 1, 0, 0}, alarms.get(0));
        assertArrayEquals(new int[]{20 * 3600, 30, 1, 0, 0}, alarms.get(1));
        assertArrayEquals(new int[]{12 * 3600 + 1800, 10, 2, 0, 0}, alarms.get(2));
        assertTrue(director.hasPlan());
        assertEquals(2, PlanDataHelper.getCurrentPlansWithOutDate(app, HWID).size());

        // A new plan stops the one the box holds and takes its place.
        makePlan(Arrays.asList(plan("Omeprazole", 1, 14, "07:00")));
        // The new plan replaces the old one on the box; the two earlier plans stay in the database
        // with status 2 and only the new one is current.
        assertEquals(1, box.getReminders().size());
        List<MedPlan> current = PlanDataHelper.getCurrentPlansWithOutDate(app, HWID);
        assertEquals(1, current.size());
        assertArrayEquals(new String[]{"07:00"}, current.get(0).getPlanTimes());
        assertEquals(2, PlanDataHelper.getPlanByStatus(app, HWID, 2).size());
    }

    @Test
    public void makePlanRefusesATimeOutsideTheDay() {
        behindInit("13800000001");
        StandInBox box = bindBox();
        results.clear();
        // 25:00 lies outside the day, so makePlan answers 4004 and nothing reaches the box.
        director.makePlan(Arrays.asList(plan("Aspirin", 1, 30, "25:00")), callback);
        Wait.until("the plan result", () -> !results.isEmpty());
        assertEquals(Arrays.asList("makePlan 4004"), results);
        assertTrue(box.getReminders().isEmpty());
    }

    @Test
    public void stopPlanClearsTheBoxAndTheKeptPlan() {
        behindInit("13800000001");
        StandInBox box = bindBox();
        director.stopPlan(callback);
        // Before any plan exists stopPlan answers 5001 at once; the last result is read because
        // the bind result is still in the list.
        assertEquals("stopPlan 5001", results.get(results.size() - 1));      // no plan kept yet
        makePlan(Arrays.asList(plan("Aspirin", 1, 30, "08:00")));

        director.stopPlan(callback);
        // With a plan kept, stopPlan answers 1000 and the box's reminders and hasPlan are both
        // cleared.
        Wait.until("the stop result", () -> results.contains("stopPlan 1000"));
        assertTrue(box.getReminders().isEmpty());
        assertFalse(director.hasPlan());
    }
}
