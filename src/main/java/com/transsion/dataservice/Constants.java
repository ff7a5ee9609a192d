/*
 * Shared constants: message codes and result values, JobScheduler job ids, the preference file
 * name, consent status values, and the keys for the consent-close record and identifier fields.
 */
package com.transsion.dataservice;

import android.app.AlarmManager;

public class Constants {

    public static final int DCS_APPID = 9999;

    public static final int WHAT_RECORD_TRACK = 0x12e;


    public static final int WHAT_BIND_APPID = 0x190;

    public static final int WHAT_BIND_APPID_RET = 0x191;

    public static final int WHAT_GET_PROPERTY = 0x195;
    public static final int WHAT_GET_PROPERTY_RET = 0x196;


    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = -1;

    /**
     * Equals one hour, the same interval DCSModule uses for both periodic jobs.
     */
    public static final long PERIOD_OF_DAILY_JOB = AlarmManager.INTERVAL_HOUR;

    /**
     * The main process uses this name as it is; any other process appends 2.
     */
    public static final String SHARED_PREFERENCE_OF_DCS = "shared_preference_of_dcs";

    /**
     * DCSModule.init cancels a pending job with this id only while it still targets
     * DailyJobService.
     */
    public static final int OLD_DAILY_JOB_ID = -9999;
    public static final int DATE_CHANGED_JOB_ID = -9998;
    /**
     * DailyJobService runs the general and usage sub jobs and the white-list sync only for
     * DAILY_JOB_ID; any other id gets the longer list.
     */
    public static final int DAILY_JOB_ID = -1024;
    public static final int DAILY_JOB_ID_2 = -1025;

    public static final int DROPBOX_READ_MAX_BYTES = 1024;

    // gdpr
    public static final int AUTH_UNKNOWN = 0;
    public static final int AUTH_OK = 1;
    public static final int AUTH_FAIL = 2;
    public static final String GDPR_CLOSE = "gdpr_close";
    public static final long GDPR_CLOSE_EID = 999961000019L;

    public static final String IMEI_0 = "iid";
    public static final String IMEI_1 = "iid2";
    public static final String ONE_ID = "oneid";


}
