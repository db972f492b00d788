/*
 * Holds the values read from one plugin config properties file.
 */
package com.zaltaro.tny;

public class ConfigInfo {
    public String id;
    public String versionCode;
    public String subVersion;
    public String path;
    public long size;
    public int flags;
    public int options;
}
