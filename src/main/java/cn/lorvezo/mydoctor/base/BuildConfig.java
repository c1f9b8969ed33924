package cn.lorvezo.mydoctor.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

}
