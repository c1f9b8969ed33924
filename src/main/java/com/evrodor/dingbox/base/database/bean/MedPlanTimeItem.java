/*
 * Groups the medication plans due at one time of day, with the time text, its millis, a plan id
 * and a status. getClone copies the group along with its list and each plan, so a copy can be
 * edited without touching the original's plans.
 */
package com.evrodor.dingbox.base.database.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class MedPlanTimeItem
    implements Serializable, Cloneable
{
  private String medTime;
  private ArrayList<MedPlan> meds;
  private long planId;
  private int status;
  private long timeMills;

  public MedPlanTimeItem()
  {
  }

  /**
   * Builds a new list of MedPlan.getClone copies, so adding to or removing from the copy's list
   * and editing its plans' own fields leave the original alone. meds must be non-null.
   */
  public MedPlanTimeItem getClone()
  {
    try
    {
      MedPlanTimeItem localMedPlanTimeItem = (MedPlanTimeItem)clone();
      ArrayList localArrayList = new ArrayList();
      Iterator localIterator = this.meds.iterator();
      while (localIterator.hasNext()) {
        localArrayList.add(((MedPlan)localIterator.next()).getClone());
      }
      localMedPlanTimeItem.setMeds(localArrayList);
      return localMedPlanTimeItem;
    }
    catch (CloneNotSupportedException localCloneNotSupportedException)
    {
      localCloneNotSupportedException.printStackTrace();
    }
    return null;
  }

  public String getMedTime()
  {
    return this.medTime;
  }

  public ArrayList<MedPlan> getMeds()
  {
    return this.meds;
  }

  public long getPlanId()
  {
    return this.planId;
  }

  public int getStatus()
  {
    return this.status;
  }

  public long getTimeMills()
  {
    return this.timeMills;
  }

  public void setMedTime(String medTime)
  {
    this.medTime = medTime;
  }

  public void setMeds(ArrayList<MedPlan> meds)
  {
    this.meds = meds;
  }

  public void setPlanId(long planId)
  {
    this.planId = planId;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public void setTimeMills(long timeMills)
  {
    this.timeMills = timeMills;
  }
}
