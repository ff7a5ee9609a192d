package com.transsion.dataservice.track;

import android.app.AlarmManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.dataservice.Constants;
import com.transsion.dataservice.PeriodicSubJob;
import com.transsion.dataservice.SubJobHolder;
import com.transsion.dataservice.util.DCSUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Daily app usage: for yesterday (local day), one app_usage event per package with foreground
 * time.
 */
public class UsageStatesSubJob extends PeriodicSubJob {

    public UsageStatesSubJob(SubJobHolder holder, Context context) {
        super(holder, context, AlarmManager.INTERVAL_DAY, "usage_states");
    }

    @Override
    public void doJob() {
        DCSUtils.LOG.d("------- UsageStatesSubJob doJob -------");
        LocalDate today = LocalDate.now();
        long endTime = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long startTime = today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
            Map<String, Long> durations = new HashMap<>();
            if (usageStatsList != null) {
                for (UsageStats usageStats : usageStatsList) {
                    Long duration = durations.get(usageStats.getPackageName());
                    durations.put(usageStats.getPackageName(),
                            (duration != null ? duration : 0) + usageStats.getTotalTimeInForeground());
                }
            }
            for (Map.Entry<String, Long> entry : durations.entrySet()) {
                if (entry.getValue() > 0) {
                    Bundle eparam = new Bundle();
                    eparam.putString("pkg", entry.getKey());
                    eparam.putLong("duration", entry.getValue());
                    eparam.putString("start_date", DCSUtils.transferMillisToDate("yyyy-MM-dd", startTime));
                    new AthenaCust("app_usage", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                }
            }
        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }
        finish(true);
    }
}
