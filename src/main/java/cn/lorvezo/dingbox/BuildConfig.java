package cn.lorvezo.dingbox;

public final class BuildConfig {
}
