package cn.lorvezo.dingbox.data.bean;

/**
 * 用药详细服药药名
 */

public class PlanDetailDrug {
}
