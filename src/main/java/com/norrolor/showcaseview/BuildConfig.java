package com.norrolor.showcaseview;

public final class BuildConfig {
}
