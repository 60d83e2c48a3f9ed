package com.zennerix;

public final class BuildConfig {
}
