package com.breeze.h5;

/** Stand-in for the Breeze H5 SDK's update check result (see BreezeH5Manager). */
public enum UpdateResult {
    NEW_AVAILABLE,
    NO_UPDATE,
    CHECK_FAILED
}
