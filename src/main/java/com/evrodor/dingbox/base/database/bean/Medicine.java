/*
 * Carries a medicine's id, name, prescription type and source type, with Gson key names. isOtc
 * tests the prescription type and isInStorage tests the source type, each against the value 2.
 */
package com.evrodor.dingbox.base.database.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Medicine
    implements Serializable, Cloneable
{
  /**
   * Both equal 2, the literal that isInStorage and isOtc compare against.
   */
  public static final int IS_IN_STORAGE = 2;
  public static final int OTC_TYPE = 2;

  @SerializedName("medicineId")
  private int medicineId;
  @SerializedName("medicineName")
  private String medicineName;
  @SerializedName("prescType")
  private int prescType;
  @SerializedName("sourceType")
  private int sourceType;

  public Medicine()
  {
  }

  public int getMedicineId()
  {
    return this.medicineId;
  }

  public String getMedicineName()
  {
    return this.medicineName;
  }

  public int getPrescType()
  {
    return this.prescType;
  }

  public int getSourceType()
  {
    return this.sourceType;
  }

  /**
   * True only when sourceType is exactly 2.
   */
  public boolean isInStorage()
  {
    return this.sourceType == 2;
  }

  /**
   * True only when prescType is exactly 2.
   */
  public boolean isOtc()
  {
    return this.prescType == 2;
  }

  public void setMedicineId(int medicineId)
  {
    this.medicineId = medicineId;
  }

  public void setMedicineName(String medicineName)
  {
    this.medicineName = medicineName;
  }

  public void setPrescType(int prescType)
  {
    this.prescType = prescType;
  }

  public void setSourceType(int sourceType)
  {
    this.sourceType = sourceType;
  }

  public String toString()
  {
    return "Medicine{medicineId=" + this.medicineId + ", medicineName='" + this.medicineName + '\'' + ", sourceType=" + this.sourceType + ", prescType=" + this.prescType + '}';
  }
}
