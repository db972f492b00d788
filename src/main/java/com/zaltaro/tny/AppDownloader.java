/*
 * Declares what a downloader must offer: a running check, app lists keyed by String, a details
 * map, and start and icon-download triggers.
 */
package com.zaltaro.tny;

import java.util.Map;

/**
 * The downloader that {@link PldaSdkts#sdkInit} loads by reflection. Its class name is hidden by the
 * SDK and no implementation ships here, so actions 9 to 19 answer null or false.
 */
public interface AppDownloader {
    boolean isRunning();

    Map<String, Map> getLocalList();

    Map<String, Map> getServerList();

    Map<String, Map> getAllList();

    Map<String, Object> getDetails();

    boolean start();

    boolean downloadIcon();
}
