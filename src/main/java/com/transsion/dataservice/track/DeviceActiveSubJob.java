/*
 * Reports the device as active for the previous clock hour when Wi-Fi or mobile shows any traffic
 * in that hour. It submits a single device_active event carrying the serial number. The job is due
 * only once the "track_first_boot_info_done" preference is true, and it writes no preferences of
 * its own.
 */
package com.transsion.dataservice.track;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.dataservice.Constants;
import com.transsion.dataservice.DCSModule;
import com.transsion.dataservice.SubJob;
import com.transsion.dataservice.SubJobHolder;
import com.transsion.dataservice.util.DCSUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

/**
 * 判断设备是否在线（即在本地产生网络流量统计了就算在线）
 */
public class DeviceActiveSubJob extends SubJob {

    public static final String KEY_TRACK_ACTIVE_DAY = "track_active_day";

    public DeviceActiveSubJob(SubJobHolder jobHolder, Context context) {
        super(jobHolder, context);
    }

    @Override
    public void doJob() {
        DCSUtils.LOG.i("------- DeviceActiveSubJob doJob -------");
        // The window is the full hour before the current one. For example, at 14:25 it runs from
        // 13:00 to 14:00.
        LocalDate localDate = LocalDate.now();
        LocalTime localTime = LocalTime.now();
        // 当前小时的第一秒
        LocalDateTime endDateTime = LocalDateTime.of(localDate,LocalTime.of(localTime.getHour(),0,0,0));
        // End of the window: the first instant of the current hour, in local time.
        long endTime = endDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // 前一小时
        LocalDateTime startDateTime = endDateTime.minusHours(1);
        long startTime = startDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // 统计宽带上，wifi+mobile其中一个有流量就上报序列号
        try {
            NetworkStatsManager networkStatsManager = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
            // A missing service ends the job as a success with nothing sent.
            if (networkStatsManager == null) {
                finish(true);
                return;
            }
            int[] networkType = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
            for (int aNetworkType : networkType) {
                // Device-wide totals for the hour. The first network with any bytes triggers the
                // event, and the break stops a second event when both networks had traffic.
                NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(aNetworkType, null, startTime, endTime);
                if (bucket != null && (bucket.getRxBytes() + bucket.getTxBytes()) > 0) {
                    Bundle eparam = new Bundle();
                    eparam.putString("sn", DCSUtils.getSerialNumber());
                    new AthenaCust("device_active", Constants.DCS_APPID)
                            .trackCommon(eparam, null)
                            .submit();
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the job still finishes as a success.
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }
        finish(true);
    }

    @Override
    public boolean timeToDoJob() {
        SharedPreferences sharedPreferences = DCSModule.getInstance().getSharedPreferences();
        if (sharedPreferences == null) {
            return false;
        }
        if (sharedPreferences.getBoolean("track_first_boot_info_done", false)) {
            return true;
        }
        return false;
    }
}
