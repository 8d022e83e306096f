package cn.pribetia.tcmMeiRong;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
