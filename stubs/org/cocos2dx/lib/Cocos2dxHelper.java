/* Stand-in for the game engine's Java helper (not the engine): it keeps what it is given. */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static String playerID;
    public static String userName;
    public static String deviceID;
    public static String playerVersion;
    public static String version;

    public static void setPlayerID(String playerID, String userName, String deviceID, String version) {
        Cocos2dxHelper.playerID = playerID;
        Cocos2dxHelper.userName = userName;
        Cocos2dxHelper.deviceID = deviceID;
        Cocos2dxHelper.playerVersion = version;
    }

    public static void setVersion(String version) {
        Cocos2dxHelper.version = version;
    }
}
