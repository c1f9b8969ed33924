package cn.lorvezo.boxble;

public final class BuildConfig {
}
