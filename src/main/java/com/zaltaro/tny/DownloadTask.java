/*
 * Holds one download's description: every field but type is final and set once by the constructor.
 */
package com.zaltaro.tny;

/**
 * type is the only mutable field and stays 0 until a caller assigns it.
 */
public class DownloadTask {
    public int type;
    public final String gameId;
    public final String gameLib;
    public final String gameName;
    public final String url;
    public final int gameType;
    public final int netType;
    public final String savePath;
    public final String cfgPath;
    public final long size;
    public final String version;
    public final String level;
    public final String forceUpdate;
    public final String icon;
    public final int isOnly;
    public final boolean patch;
    public final String startCmd;
    public final String xor;
    public final String uni;
    public final boolean autodl;
    public final int flag;
    public final String notifyTitle;
    public final String notifyMsg;

    /**
     * Arguments are copied into the fields in declaration order without checks, so nulls and any
     * numbers are stored exactly as given. Because the fields are final, changing any value means
     * constructing a new task.
     */
    public DownloadTask(String gameId, String gameLib, String gameName, String url, int gameType, int netType,
                        String savePath, String cfgPath, long size, String version, String level, String forceUpdate,
                        String icon, int isOnly, boolean patch, String startCmd, String xor, String uni,
                        boolean autodl, int flag, String notifyTitle, String notifyMsg) {
        this.gameId = gameId;
        this.gameLib = gameLib;
        this.gameName = gameName;
        this.url = url;
        this.gameType = gameType;
        this.netType = netType;
        this.savePath = savePath;
        this.cfgPath = cfgPath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.forceUpdate = forceUpdate;
        this.icon = icon;
        this.isOnly = isOnly;
        this.patch = patch;
        this.startCmd = startCmd;
        this.xor = xor;
        this.uni = uni;
        this.autodl = autodl;
        this.flag = flag;
        this.notifyTitle = notifyTitle;
        this.notifyMsg = notifyMsg;
    }
}
