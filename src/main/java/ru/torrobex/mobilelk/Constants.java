/*
 * Shared values for the app: notification ids, registration timeouts, port bounds, default video
 * settings and settings keys. Several fields are non-final statics, such as fonWork, isRestart and
 * the push call fields, which any class can change and which therefore act as process-wide shared
 * state.
 */
package ru.torrobex.mobilelk;

public class Constants {
    public static final String ShowLogsCommand = "*9999#";
    public static final String debugCommand = "110382";
    /**
     * 24 × 60 × 60 × 1000 gives 86,400,000 milliseconds.
     */
    public static final long millisInDay = 86_400_000;
    public static String unknowContactsType = "UnknowContacts";
    public static String atsContactsType = "AtsContacts";
    public static String mobileContactsType = "MobyleContacts";
    public static final int incomingMsgDirrection = 0;
    public static final int outcomingMsgDirrection = 1;
    public static final String isAccEditorBtnEnabled = "isEnterButtonEnable";
    public static String serverActionRegistration = "Registration";
    public static final int welcomeProgress = 0;
    public static final long serviceWorkDelay = 30_000;
    public static final int callNotificationId = 93;
    public static final int missCallNotificationId = 94;
    public static final int foregroundChanelId = 243;
    public static final int developNotificationId = 100;
    /**
     * Not final, so any code can write them; they start as false or null and last only as long as
     * the process.
     */
    public static boolean fonWork = false;
    public static boolean isRestart = false;
    public static boolean isPushCall = false;
    public static String pushDisplayName = null;
    public static String pushCallNumber = null;
    /**
     * Written as minutes times 60, giving 180, 1800 and 600, with the default between the minimum
     * and maximum.
     */
    public static final int minRegTimeout = 3 * 60;
    public static final int maxReqTimeout = 30 * 60;
    public static final int defaultRegTimeout = 10 * 60;
    public static final int authBeforeMark = 30;
    public static final int laterAuthBeforeMark = 15;
    /**
     * The default 5060 lies inside the range 1500 to 8000.
     */
    public static final int defaultPort = 5060;
    public static final int minPort = 1500;
    public static final int maxPort = 8000;
    /**
     * A default frame of 240 wide by 320 high at 30/1 frames per second, with bitrate limits of
     * 512 to 1024.
     */
    public static final int defaultVideoWidth = 240;
    public static final int defaultVideoHeight = 320;
    public static final int defaultVideoFps = 30;
    public static final int defaultVideoFpsDenum = 1;
    public static final int defaultVideoMaxBitrate = 1024;
    public static final int defaultVideoMinBitrate = 512;
    public static final String deviceDataUrl = "https://192.168.101.235:8443";
    public static final String realShemaName = "Virtual PBX";
    public static final int realmSchemaVersion = 1;
    public static final int migrateVersion = 2;
    public static final int LicenseVersion = 1;
}
