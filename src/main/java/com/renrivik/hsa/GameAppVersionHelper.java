/*
 * Holds the local game versions, the server game versions and an app version code as process-wide
 * static fields behind plain setters and getters. Each getter returns null until its setter runs,
 * and a later set replaces the earlier value.
 */
package com.renrivik.hsa;

public class GameAppVersionHelper {
    static GameVersions _LocalVersion;
    static GameVersions _ServerVersion;
    /**
     * Kept as a string; nothing here parses or compares it.
     */
    static String _AppVersionCode;
    public static void SetLocalVersion(GameVersions lv){
        _LocalVersion=lv;
    }
   public static GameVersions GetLocalVersion(){
        return _LocalVersion;
    }

    public static void SetServerVersion(GameVersions sv){
        _ServerVersion=sv;
    }
    public static GameVersions GetServerVersion(){
        return _ServerVersion;
    }
    public static void SetAppVersionCode(String a)
    {
        _AppVersionCode=a;
    }
    public static String GetAppVersionCode(){
        return _AppVersionCode;
    }


}
