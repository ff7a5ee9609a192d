/*
 * Reports how long the screen was on during the previous clock hour, with a session count, as a
 * device_duration event. doJob finds that hour and skips it if the stored last hour equals it. It
 * also queries the hour before when exactly one hour was missed. queryDeviceUsage gets screen
 * on/off intervals from DeviceStateUtils, clips them to the hour and sums them. It then calls
 * trimScreenOnOff with the hour's start.
 */
package com.transsion.dataservice.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athena.data.TrackData;
import com.transsion.athenacust.AthenaCust;
import com.transsion.dataservice.Constants;
import com.transsion.dataservice.DCSModule;
import com.transsion.dataservice.SubJob;
import com.transsion.dataservice.SubJobHolder;
import com.transsion.dataservice.util.DCSUtils;
import com.transsion.dataservice.util.DeviceStateUtils;
import com.transsion.ga.AthenaAnalytics;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

public class DeviceUsageSubJob extends SubJob {

    /**
     * Preference key holding the start of the last reported hour.
     */
    private static final String KEY_DEVICE_USAGE_LAST_TIME = "last_device_usage_time";

    public DeviceUsageSubJob(SubJobHolder jobHolder, Context context) {
        super(jobHolder, context);
    }

    @Override
    public void doJob() {
        DCSUtils.LOG.i("------- DeviceUsageSubJob doJob -------");
        LocalDate localDate = LocalDate.now();
        LocalTime localTime = LocalTime.now();
        // 当前小时的第一秒
        LocalDateTime endDateTime = LocalDateTime.of(localDate,LocalTime.of(localTime.getHour(),0,0,0));
        // 前一小时
        LocalDateTime startDateTime = endDateTime.minusHours(1);
        // Start of the previous hour; at 14:25 this is 13:00. Each hour's end is derived by adding
        // one hour.
        long startTime = startDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        SharedPreferences sharedPreferences = DCSModule.getInstance().getSharedPreferences();
        if (sharedPreferences == null) {
            finish(true);
            return;
        }
        long lastTrackTime = sharedPreferences.getLong(KEY_DEVICE_USAGE_LAST_TIME, 0);
        // This hour was already reported by an earlier run, so nothing is sent twice.
        if (startTime == lastTrackTime) {
            //上次定时任务已经完成上报任务则return
            finish(true);
            return;
        }
        //考虑关机逻辑
        if ((startTime - lastTrackTime) == 2 * 60 * 60 * 1000L) {
            //说明漏报了上一个小时，补报
            queryDeviceUsage(startTime - 60 * 60 * 1000,startTime);
            // Example: the last reported hour was 11:00 and at 14:25 the hour is 13:00. The gap is
            // exactly two hours, so 12:00 is queried first and then 13:00.
            queryDeviceUsage(startTime,startTime + 60 * 60 * 1000);
        } else {
            // A first run with no stored value, or a gap of three hours or more, reports only the
            // latest hour.
            queryDeviceUsage(startTime,startTime + 60 * 60 * 1000);
        }
        // Saved whether or not the query succeeded, because queryDeviceUsage catches its own
        // exceptions.
        sharedPreferences.edit().putLong(KEY_DEVICE_USAGE_LAST_TIME,startTime).apply();
        finish(true);
    }

    /**
     * Nothing is submitted when the query returns null or an empty list.
     */
    private void queryDeviceUsage(long startTime, long endTime) {
        try {
            List<DeviceStateUtils.ScreenOnOff> screenOnOffList = DeviceStateUtils.getInstance().queryScreenOnOff(startTime,endTime);
            if (screenOnOffList != null && screenOnOffList.size() > 0) {
                long totalDuration = 0;
                int cnt = 0;
                StringBuilder sb = new StringBuilder();
                for (DeviceStateUtils.ScreenOnOff onOff : screenOnOffList) {
                    // A session covering the whole hour adds exactly 60 minutes and stops the
                    // loop. It does not raise cnt.
                    if (onOff.on <= startTime && onOff.off >= endTime) {
                        totalDuration += 60 * 60 * 1000;
                        sb.append(onOff.toString()).append("#");
                        break;
                    } else if (onOff.on >= startTime && onOff.off <= endTime) {
                        totalDuration += (onOff.off - onOff.on);
                        cnt++;
                        sb.append(onOff.toString()).append("#");
                    } else if (onOff.off > startTime && onOff.off <= endTime) {
                        //Screen was turned on before this hour and turned off within it
                        totalDuration += (onOff.off - startTime);
                        cnt++;
                        sb.append(onOff.toString()).append("#");
                    } else if (onOff.on >= startTime && onOff.on < endTime) {
                        //Screen was turned on within this hour and stayed on past its end
                        totalDuration +=  (endTime - onOff.on);
                        // A session still on at the hour's end adds time but is not counted. For
                        // example, on at 13:50 and off at 14:10 adds 10 minutes to the 13:00 hour
                        // and leaves cnt unchanged.
                        sb.append(onOff.toString()).append("#");
                    }
                }
                // When the clipped time is exactly one hour with a single counted session, cnt is
                // reported as 0.
                if (totalDuration == 60 * 60 * 1000 && cnt == 1) {
                    cnt = 0;
                } else if (totalDuration > 60 * 60 * 1000) {
                    //全是异常数据时直接map到1个小时
                    totalDuration = 60 * 60 * 1000;
                    // Overlapping sessions can sum past an hour. The total is capped at 3,600,000
                    // ms and cnt becomes 0.
                    cnt = 0;
                    // The raw sessions, joined with '#', go out in a separate data_discard event
                    // alongside the capped report.
                    TrackData trackData = new TrackData().add("en","device_duration")
                            .add("msg",sb.toString());
                    AthenaAnalytics.getInstance(Constants.DCS_APPID).track("data_discard", trackData, Constants.DCS_APPID);
                }
                Bundle eparam = new Bundle();
                eparam.putString("start_hour", DCSUtils.transferMillisToDate("yyyy-MM-dd HH:mm", startTime));
                eparam.putLong("duration", totalDuration);
                eparam.putInt("cnt", cnt);
                eparam.putString("sn", DCSUtils.getSerialNumber());
                new AthenaCust("device_duration", Constants.DCS_APPID)
                        .trackCommon(eparam, null)
                        .submit();
            }
            // Reached after each hour's query whether or not an event was sent, and skipped when
            // an earlier step throws.
            DeviceStateUtils.getInstance().trimScreenOnOff(startTime);
        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }
    }
}
