/*
 * Holds process-wide static state: whether an activity is visible, share, pin and phone-lock
 * flags, a device name and one KryptosFile slot. Being static, every caller reads and writes the
 * same values without holding an instance.
 */
package com.gartenex.kryptos;

import com.gartenex.kryptos.utils.KryptosFile;

public class AppController {

    private static boolean activityVisible;
    private static boolean shareControl;
    public static boolean pinControl;
    public static boolean isPhoneLocked;
    public static String devicename;
    private static KryptosFile EncryptMenuFile;

    public static KryptosFile getEncryptMenuFile() {
        return EncryptMenuFile;
    }

    public static void setEncryptMenuFile(KryptosFile kryptosFile) {
        EncryptMenuFile = kryptosFile;
    }


    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static boolean isPinControl() {
        return pinControl;
    }

    public static boolean isPhoneLocked() {
        return isPhoneLocked;
    }


    /**
     * The flag keeps whichever of activityResumed or activityPaused ran last; there is no count,
     * so overlapping activities are not told apart.
     */
    public static void activityResumed() {
        activityVisible = true;

    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static boolean isShareControl() {
        return shareControl;
    }

    public static void setShareControl(boolean fl) {
        AppController.shareControl = fl;
    }

}
