/*
 * Keeps nine of the seventeen constructor arguments and casts both timeouts from long to int for
 * HttpURLConnection's setters.
 */
package com.breeze.h5;

import java.util.List;

/**
 * Stand-in for the Breeze H5 SDK's config (see BreezeH5Manager). It takes the values that
 * WebViewController.buildEnvConfig passes and keeps those the stand-in uses.
 */
public final class H5Config {
    final String patchUrl;
    final String baseHttpUrl;
    final String cacheName;
    final String zipName;
    final String latestVersionFile;
    final String manifestPattern;
    final int connectTimeoutMs;
    final int readTimeoutMs;
    final long checkIntervalMs;

    public H5Config(String appId, String patchUrl, String baseHttpUrl, List<String> trustedEntryHosts,
                    List<String> ignoreList, String cacheName, String zipName, String latestVersionFile,
                    String manifestPattern, int keepVersions, long connectTimeoutMs, long readTimeoutMs,
                    long checkIntervalMs, double retryBackoff, boolean autoCheck, int maxRetries,
                    boolean verifyManifest) {
        this.patchUrl = patchUrl;
        this.baseHttpUrl = baseHttpUrl;
        this.cacheName = cacheName;
        this.zipName = zipName;
        this.latestVersionFile = latestVersionFile;
        this.manifestPattern = manifestPattern;
        this.connectTimeoutMs = (int) connectTimeoutMs;
        this.readTimeoutMs = (int) readTimeoutMs;
        this.checkIntervalMs = checkIntervalMs;
    }
}
