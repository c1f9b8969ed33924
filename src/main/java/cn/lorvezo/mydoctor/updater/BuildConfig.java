package cn.lorvezo.mydoctor.updater;

public final class BuildConfig {
}
