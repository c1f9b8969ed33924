/*
 * Describes one medication plan entry: dose and unit, a schedule of frequency doses per loopTime
 * days, fasting and bedtime flags, "HH:mm" plan times, the medicine, and a sync action code.
 * Fields with @SerializedName map to JSON keys. The other fields hold local values: the per-time
 * display copies and a cached medicine id. Plans are cloned shallowly and compared by item id,
 * then medicine id, then medicine name; MedPlanGetActionHelper's contains and indexOf lookups rely
 * on that. Other methods build display strings, expand a plan into one copy per time, and pick a
 * free voice id among sibling plans.
 */
package com.evrodor.dingbox.base.database.bean;

import android.content.Context;
import android.text.TextUtils;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

@NotProguard
public class MedPlan
    implements Serializable, Cloneable
{

  /**
   * Codes stored in action; MedPlanGetActionHelper sets these and also uses 4 for a plan whose
   * only change is its times.
   */
  public static final int ACTION_CHANGED = 1;
  public static final int ACTION_CHANGELESS = 0;
  public static final int ACTION_DELETE = 3;
  public static final int ACTION_NEW = 2;
  public static final int APP_DOUBLE_FIRST = 1;
  public static final int BEDTIME_NO = 0;
  public static final int BEDTIME_YES = 1;
  public static final int FASTING_AFTERDINNER = 2;
  public static final int FASTING_EMPTYSTOMACH = 1;
  public static final int FASTING_NO = 0;
  public static final int FIRSTDOUBLE_NO = 0;
  public static final int FIRSTDOUBLE_YES = 1;
  /**
   * Codes stored in status; MedPlanGetActionHelper sets 1 on kept plans and 3 on deleted ones.
   */
  public static final int STATUS_EARLIER = 3;
  public static final int STATUS_LAST = 2;
  public static final int STATUS_USING = 1;
  @SerializedName("action")
  @Expose
  private int action;
  /**
   * Only read and written through its getter and setter here.
   */
  private List<String> allPlanPoints;
  /**
   * This field and currentTimeStr are filled only on the per-time copies made by
   * createMedPlanListByTime.
   */
  public long currentTimeMill;
  private String currentTimeStr;
  @SerializedName("dosePerTime")
  @Expose
  private String dosePerTime;
  @SerializedName("doseUnit")
  @Expose
  private String doseUnit;
  @SerializedName("enableTime")
  @Expose
  private String enableTime;
  @SerializedName("fastingType")
  @Expose
  private int fastingType;
  @SerializedName("firstDouble")
  @Expose
  private int firstDouble;
  @SerializedName("frequency")
  @Expose
  private int frequency;
  @SerializedName("isBedtime")
  @Expose
  private int isBedtime;
  @SerializedName("loopTime")
  @Expose
  private int loopTime;
  @SerializedName("mdctDays")
  @Expose
  private int mdctDays;
  @SerializedName("mdctEndTime")
  @Expose
  private String mdctEndTime;
  @SerializedName("mdctStartTime")
  @Expose
  private String mdctStartTime;
  @SerializedName("medicine")
  @Expose
  private Medicine medicine;
  /**
   * Cached medicine id; getMedicineId overwrites it whenever medicine is set, so a value from
   * setMedicineID is only returned while medicine is null.
   */
  private int medicineID;
  @SerializedName("mplanId")
  @Expose
  private int mplanId;
  @SerializedName("mplanItemId")
  @Expose
  private int mplanItemId;
  @SerializedName("oldMplanItemId")
  @Expose
  private int oldMplanItemId;
  /**
   * Times as "HH:mm" strings; createMedPlanListByTime parses them in that pattern, and the sorted
   * join relies on zero padding so that string order is time order.
   */
  @SerializedName("planTimes")
  @Expose
  private String[] planTimes;
  @SerializedName("status")
  @Expose
  private int status;
  @SerializedName("totalCount")
  @Expose
  private int totalCount;
  /**
   * getNextValidVoiceId parses this with Integer.valueOf, so a non-numeric, non-empty value makes
   * that call throw NumberFormatException.
   */
  @SerializedName("voiceId")
  @Expose
  private String voiceId = "0";

  public MedPlan()
  {
  }

  /**
   * defaults: loopTime 1, frequency 3, mdctDays 3, fasting and bedtime 0.
   */
  public static MedPlan createNewMedPlan()
  {
    MedPlan localMedPlan = new MedPlan();
    localMedPlan.setFirstDouble(FIRSTDOUBLE_NO);
    localMedPlan.setStatus(STATUS_USING);
    localMedPlan.setDosePerTime("1");
    localMedPlan.setLoopTime(1);
    localMedPlan.setFrequency(3);
    localMedPlan.setFirstDouble(FIRSTDOUBLE_NO);
    localMedPlan.setDoseUnit("片");
    localMedPlan.setMdctDays(3);
    localMedPlan.setFastingType(FASTING_NO);
    localMedPlan.setIsBedtime(BEDTIME_NO);
    return localMedPlan;
  }

  /**
   * Grows the array by one per call, so ["08:00"] plus "12:00" gives ["08:00","12:00"]; duplicates
   * are not filtered.
   */
  public void addPlanTimes(String planTime)
  {
    if ((this.planTimes == null) || (this.planTimes.length == 0))
    {
      this.planTimes = new String[1];
      this.planTimes[0] = planTime;
      return;
    }
    this.planTimes = Arrays.copyOf(this.planTimes, 1 + this.planTimes.length);
    this.planTimes[(-1 + this.planTimes.length)] = planTime;
  }

  /**
   * Returns one shallow clone per plan time, each carrying its own time string and parsed millis.
   * The date part of the parse is the epoch day in the default time zone, so the millis only order
   * times within a day. A time that fails to parse is logged and skipped, so the list can be
   * shorter than planTimes. planTimes must be non-null.
   */
  public ArrayList<MedPlan> createMedPlanListByTime()
  {
    ArrayList localArrayList = new ArrayList();
    SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("HH:mm");
    int i = 0;
    while (i < this.planTimes.length) {
      try
      {
        MedPlan localMedPlan = (MedPlan)clone();
        localMedPlan.setCurrentTimeStr(this.planTimes[i]);
        localMedPlan.setCurrentTimeMill(localSimpleDateFormat.parse(this.planTimes[i]).getTime());
        localArrayList.add(localMedPlan);
      }
      catch (CloneNotSupportedException localCloneNotSupportedException)
      {
        localCloneNotSupportedException.printStackTrace();
      }
      catch (ParseException localParseException)
      {
        localParseException.printStackTrace();
      }
      i++;
    }
    return localArrayList;
  }

  /**
   * Identity is chosen in order: item ids when both have one, else medicine ids when both are
   * non-zero, else non-empty medicine names, else object identity. Example: two unsaved plans with
   * medicine id 5 are equal even if their doses differ.
   */
  public boolean equals(Object object)
  {
    if ((object == null) || (!(object instanceof MedPlan))) {
      return false;
    }
    MedPlan other = (MedPlan)object;
    // a plan with an item id never equals one without
    if ((this.mplanItemId == 0) != (other.mplanItemId == 0)) {
      return false;
    }
    if ((other.mplanItemId != 0) && (this.mplanItemId != 0)) {
      return other.mplanItemId == this.mplanItemId;
    }
    if ((other.getMedicineId() != 0) && (getMedicineId() != 0)) {
      return getMedicineId() == other.getMedicineId();
    }
    if ((!TextUtils.isEmpty(other.getMedicineName())) && (!TextUtils.isEmpty(getMedicineName()))) {
      return getMedicineName().equals(other.getMedicineName());
    }
    return super.equals(object);
  }

  public int getAction()
  {
    return this.action;
  }

  public List<String> getAllPlanPoints()
  {
    return this.allPlanPoints;
  }

  /**
   * Shallow copy: the clone shares the medicine object and planTimes array with this plan until
   * one of them is replaced. Returns null only when clone throws, which Object.clone does not do
   * for a Cloneable class.
   */
  public MedPlan getClone()
  {
    try
    {
      return (MedPlan)clone();
    }
    catch (CloneNotSupportedException localCloneNotSupportedException)
    {
      localCloneNotSupportedException.printStackTrace();
    }
    return null;
  }

  public long getCurrentTimeMill()
  {
    return this.currentTimeMill;
  }

  public String getCurrentTimeStr()
  {
    return this.currentTimeStr;
  }

  public String getDosePerTime()
  {
    return this.dosePerTime;
  }

  public String getDoseUnit()
  {
    return this.doseUnit;
  }

  /**
   * The loopTime word is substituted for 1 to 3; other values print as digits. Example: loopTime 1
   * and frequency 3 give "一日3次", while loopTime 4 gives "4日3次".
   */
  public String getDrugFrequencyStr()
  {
      String loopTimeText = "" + loopTime;
      switch(loopTime){
          case 1 : loopTimeText ="一";break;
          case 2 : loopTimeText ="两";break;
          case 3 : loopTimeText ="三";break;
      }

    return String.format("%1$s日%2$s次", new Object[] { loopTimeText, Integer.valueOf(this.frequency) });
  }

  /**
   * Rewrites dosePerTime itself when it ends in ".0", so "1.0" with unit "片" returns "1片" and the
   * field stays "1" afterwards. dosePerTime must be non-null.
   */
  public String getDrugNumPerStr(boolean doubled)
  {
    if (this.dosePerTime.endsWith(".0")) {
      this.dosePerTime = this.dosePerTime.substring(0, -2 + this.dosePerTime.length());
    }
    String dose = this.dosePerTime + this.doseUnit;
    if (doubled) {
      return dose + " (加倍)";
    }
    return dose;
  }

  public String getEnableTime()
  {
    return this.enableTime;
  }

  public int getFastingType()
  {
    return this.fastingType;
  }

  public int getFirstDouble()
  {
    return this.firstDouble;
  }

  public int getFrequency()
  {
    return this.frequency;
  }

  /**
   * Fasting types other than 1 and 2 add no text. When both parts are present they are joined by
   * two spaces. The result is empty when there is no fasting text and isBedtime is not 1.
   */
  public String getHintText(Context context)
  {
    String fastingText ="";
      if (this.fastingType == FASTING_EMPTYSTOMACH)
    {
      fastingText = context.getString(R.string.ding_empty_stomach);
    }
      else if (this.fastingType == FASTING_AFTERDINNER) {fastingText = context.getString(R.string.ding_afterdinner);}

      String hintText = fastingText;
    if (this.isBedtime == BEDTIME_YES)
    {
      if (!TextUtils.isEmpty(fastingText)) {
        hintText = fastingText + "  " + context.getString(R.string.ding_bedtime);
      }else{
        hintText = context.getString(R.string.ding_bedtime);
      }
    }
    return hintText;
  }

  public int getIsBedtime()
  {
    return this.isBedtime;
  }

  public int getLoopTime()
  {
    return this.loopTime;
  }

  public int getMdctDays()
  {
    return this.mdctDays;
  }

  public String getMdctEndTime()
  {
    return this.mdctEndTime;
  }

  public String getMdctStartTime()
  {
    return this.mdctStartTime;
  }

  public Medicine getMedicine()
  {
    return this.medicine;
  }

  /**
   * Prefers the attached medicine's id and refreshes the cached medicineID from it, falling back
   * to the cache only when medicine is null.
   */
  public int getMedicineId()
  {
    if (this.medicine != null) {
      this.medicineID = this.medicine.getMedicineId();
    }
    if (this.medicine != null) {
      return this.medicine.getMedicineId();
    }
    return this.medicineID;
  }

  /**
   * Empty when no medicine is attached, but passes through a null name from an attached medicine.
   */
  public String getMedicineName()
  {
      String name = "";
    if (this.medicine != null) {
        name = this.medicine.getMedicineName();
    }
    return name;
  }

  public int getMplanId()
  {
    return this.mplanId;
  }

  public int getMplanItemId()
  {
    return this.mplanItemId;
  }

  /**
   * Collects the numeric voice ids of the given plans, skipping empty ones, and returns the first
   * value in 15..25 missing from them. Example: ids "0", "15", "16" give 17. A null or empty list
   * gives 15, and -1 means all eleven values are taken. Adding each candidate to the set is only a
   * membership test here.
   */
  public int getNextValidVoiceId(ArrayList<MedPlan> plans)
  {
    if ((plans == null) || (plans.isEmpty())) {
      return 15;
    }
    HashSet<Integer> localHashSet = new HashSet<>();
    for (int k = 0; k < plans.size(); k++)
    {
      String planVoiceId = plans.get(k).getVoiceId();
      if (!TextUtils.isEmpty(planVoiceId)) {
        localHashSet.add(Integer.valueOf(planVoiceId));
      }
    }
    // first voice id in 15..25 not used by any plan
    for (int i = 15; i <= 25; i++)
    {
      if (localHashSet.add(i)) {
        return i;
      }
    }
    return -1;
  }

  public int getOldMplanItemId()
  {
    return this.oldMplanItemId;
  }

  /**
   * Arrays.asList is backed by planTimes, so the sort reorders this plan's own array.
   * ["12:00","08:00"] returns "08:00,12:00" and leaves the array sorted. An empty array returns
   * "".
   */
  public String getOrderPlanTimes2String()
  {
    String timesText = "";
    List localList = Arrays.asList(this.planTimes);
    Collections.sort(localList);
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext()) {
      timesText = timesText + (String)localIterator.next() + ",";
    }
    if ((!TextUtils.isEmpty(timesText)) && (timesText.endsWith(","))) {
        timesText = timesText.substring(0, -1 + timesText.length());
    }
    return timesText;
  }

  public String[] getPlanTimes()
  {
    return this.planTimes;
  }

  /**
   * Same comma join as getOrderPlanTimes2String but in stored order, without sorting; planTimes
   * must be non-null.
   */
  public String getPlanTimes2String()
  {

    String timesText = "";
    String[] arrayOfString = this.planTimes;
    int i = arrayOfString.length;
    for (int j = 0;; j++)
    {
      if (j >= i)
      {
        if ((!TextUtils.isEmpty(timesText)) && (timesText.endsWith(","))) {
          timesText = timesText.substring(0, -1 + timesText.length());
        }
        return timesText;
      }
      timesText = timesText + arrayOfString[j] + ",";
    }
  }

  public int getStatus()
  {
    return this.status;
  }

  public int getTotalCount()
  {
    return this.totalCount;
  }

  public String getVoiceId()
  {
    return this.voiceId;
  }

  public boolean isDel()
  {
    return getAction() == ACTION_DELETE;
  }

  public boolean isDoubleFirst()
  {
    return this.firstDouble == FIRSTDOUBLE_YES;
  }

  public boolean isInStorage()
  {
    if (this.medicine != null) {
      return this.medicine.isInStorage();
    }
    return false;
  }

  public boolean isOtc()
  {
    if (this.medicine != null) {
      return this.medicine.isOtc();
    }
    return false;
  }

  /**
   * Lists only dosing and schedule settings, with no ids or times.
   */
  public String resultStringForChangeAction()
  {
    return "MedPlan{, voiceId='" + this.voiceId + '\'' + ", dosePerTime='" + this.dosePerTime + '\'' + ", doseUnit='" + this.doseUnit + '\'' + ", firstDouble=" + this.firstDouble + ", loopTime=" + this.loopTime + ", frequency=" + this.frequency + ", fastingType=" + this.fastingType + ", isBedtime=" + this.isBedtime + ", mdctDays=" + this.mdctDays + '}';
  }

  /**
   * Adds the medicine id to the settings string; MedPlanGetActionHelper compares these strings to
   * decide whether a kept plan changed.
   */
  public String resultStringForChangeDrugAdd()
  {
    return "MedPlan{, voiceId='" + this.voiceId + '\'' + ", dosePerTime='" + this.dosePerTime + '\'' + ", doseUnit='" + this.doseUnit + '\'' + ", firstDouble=" + this.firstDouble + ", loopTime=" + this.loopTime + ", frequency=" + this.frequency + ", fastingType=" + this.fastingType + ", isBedtime=" + this.isBedtime + ", mdctDays=" + this.mdctDays + ", mdctId=" + getMedicineId() + '}';
  }

  public void setAction(int action)
  {
    this.action = action;
  }

  public void setAllPlanPoints(List<String> allPlanPoints)
  {
    this.allPlanPoints = allPlanPoints;
  }

  public void setCurrentTimeMill(long currentTimeMill)
  {
    this.currentTimeMill = currentTimeMill;
  }

  public void setCurrentTimeStr(String currentTimeStr)
  {
    this.currentTimeStr = currentTimeStr;
  }

  public void setDosePerTime(String dosePerTime)
  {
    this.dosePerTime = dosePerTime;
  }

  public void setDoseUnit(String doseUnit)
  {
    this.doseUnit = doseUnit;
  }

  public void setEnableTime(String enableTime)
  {
    this.enableTime = enableTime;
  }

  public void setFastingType(int fastingType)
  {
    this.fastingType = fastingType;
  }

  public void setFirstDouble(int firstDouble)
  {
    this.firstDouble = firstDouble;
  }

  public void setFrequency(int frequency)
  {
    this.frequency = frequency;
  }

  public void setIsBedtime(int isBedtime)
  {
    this.isBedtime = isBedtime;
  }

  public void setLoopTime(int loopTime)
  {
    this.loopTime = loopTime;
  }

  public void setMdctDays(int mdctDays)
  {
    this.mdctDays = mdctDays;
  }

  public void setMdctEndTime(String mdctEndTime)
  {
    this.mdctEndTime = mdctEndTime;
  }

  public void setMdctStartTime(String mdctStartTime)
  {
    this.mdctStartTime = mdctStartTime;
  }

  public void setMedicine(Medicine medicine)
  {
    this.medicine = medicine;
  }

  public void setMedicineID(int medicineID)
  {
    this.medicineID = medicineID;
  }

  public void setMplanId(int mplanId)
  {
    this.mplanId = mplanId;
  }

  public void setMplanItemId(int mplanItemId)
  {
    this.mplanItemId = mplanItemId;
  }

  public void setOldMplanItemId(int oldMplanItemId)
  {
    this.oldMplanItemId = oldMplanItemId;
  }

  public void setPlanTimes(String[] planTimes)
  {
    this.planTimes = planTimes;
  }

  /**
   * Splits on commas, so "08:00,12:00" gives two times; an empty string yields a single empty
   * entry, and null throws.
   */
  public void setPlanTimesString(String planTimesString)
  {
    this.planTimes = planTimesString.split(",");
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public void setTotalCount(int totalCount)
  {
    this.totalCount = totalCount;
  }

  public void setVoiceId(String voiceId)
  {
    this.voiceId = voiceId;
  }

  public String toString()
  {
    return "MedPlan{mplanItemId=" + this.mplanItemId + ", mplanId=" + this.mplanId + ", status=" + this.status + ", enableTime='" + this.enableTime + '\'' + ", dosePerTime='" + this.dosePerTime + '\'' + ", doseUnit='" + this.doseUnit + '\'' + ", firstDouble=" + this.firstDouble + ", loopTime=" + this.loopTime + ", frequency=" + this.frequency + ", totalCount=" + this.totalCount + ", fastingType=" + this.fastingType + ", isBedtime=" + this.isBedtime + ", mdctStartTime='" + this.mdctStartTime + '\'' + ", mdctEndTime='" + this.mdctEndTime + '\'' + ", mdctDays=" + this.mdctDays + ", planTimes=" + Arrays.toString(this.planTimes) + ", oldMplanItemId=" + this.oldMplanItemId + ", voiceId='" + this.voiceId + '\'' + ", action=" + this.action + ", medicine=" + this.medicine + '}';
  }
}
