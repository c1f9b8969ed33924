package cn.lorvezo.mydoctor.common;

public final class BuildConfig {
}
