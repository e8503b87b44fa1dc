/*
 * Integer codes naming backbone actions: ten consecutive codes from 1000 to 1009, plus NO_ACTION
 * set apart at 10000.
 */
package com.sylenia.tripod.enums;

public class BackBoneActions {

    public static final int NO_ACTION = 10000;
    public static final int SCREEN_CAPTURE = 1000;
    public static final int SETTINGS = 1001;
    public static final int FEEDBACK = 1002;
    public static final int BUILD_HISTORY = 1003;
    public static final int APPLICATION_DATA = 1004;
    public static final int START_LIVE_ENGINNERING = 1005;
    public static final int STOP_LIVE_ENGINNERING = 1006;
    public static final int SHOW_LIVE_ENGINEERING_AUTH = 1007;
    public static final int START_RECORDING = 1008;
    /**
     * The recording notification's stop action puts this code in the BACK_BONE_ACTION extra when
     * it starts TripodSensor.
     */
    public static final int STOP_RECORDING = 1009;
}
