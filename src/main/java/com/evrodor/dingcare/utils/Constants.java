package com.evrodor.dingcare.utils;

public class Constants {

    /** Channel name reported to the analytics service. */
    public static final String YOUMENG_CHANNEL = "dingcare";
}
