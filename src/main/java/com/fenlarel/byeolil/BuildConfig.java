package com.fenlarel.byeolil;

/** 빌드 설정. 이 Maven 빌드는 디버그 빌드다. */
public final class BuildConfig {
    public static final boolean DEBUG = true;

    private BuildConfig() { }
}
