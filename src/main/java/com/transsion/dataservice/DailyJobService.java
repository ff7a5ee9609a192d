/*
 * JobScheduler entry point for the hourly jobs. Each start builds a list of sub jobs, posts them
 * to background threads and keeps the job running until each sub job has reported back through
 * onSubJobFinished. Which sub jobs run depends on the job id and on the consent flag held by
 * DCSModule in this process. Sub jobs that are not due also report back, so the list empties once
 * each has run.
 */
package com.transsion.dataservice;

import static com.transsion.dataservice.util.DCSUtils.LOG;

import android.app.AlarmManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.transsion.dataservice.provider.DCSConfigManager;
import com.transsion.dataservice.track.CrashInfoSubJob;
import com.transsion.dataservice.track.DataUsageSubJob;
import com.transsion.dataservice.track.DeviceActiveSubJob;
import com.transsion.dataservice.track.DeviceUsageSubJob;
import com.transsion.dataservice.track.FirstBootInfoSubJob;
import com.transsion.dataservice.track.GeneralSheetSubJob;
import com.transsion.dataservice.track.IAppListSubJob;
import com.transsion.dataservice.track.NAppListSubJob;
import com.transsion.dataservice.track.NetDurationSubJob;
import com.transsion.dataservice.track.SyncConfigSubJob;
import com.transsion.dataservice.track.UsageStatesSubJob;
import com.transsion.dataservice.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class DailyJobService extends JobService implements SubJobHolder {

    /**
     * Sub jobs of the current start that have not reported yet. The list is guarded by its own
     * lock because sub jobs finish on background threads.
     */
    private final List<SubJob> mSubJobList = new ArrayList<>();

    /**
     * Saved so onSubJobFinished can pass it to jobFinished later.
     */
    private JobParameters mJobParams;

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.i("onCreate DailyJobService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onStartJob(JobParameters params) {
        LOG.i("onStart DailyJobService jobId = " + params.getJobId());
        mJobParams = params;
        final Context context = getApplicationContext();
        final DCSConfigManager configManager = DCSConfigManager.getInstance(context);
        List<SubJob> trackSubJobList = new ArrayList<>();
        // With consent off, no sub job is added and the start returns false.
        if (DCSModule.getInstance().isUserExperienceEnable()) {
            // DAILY_JOB_ID runs the two general jobs and the white-list sync. Any other id runs the
            // full list with configurable periods, 1 day for iapp_list and 7 days for napp_list by
            // default.
            if (mJobParams.getJobId() == Constants.DAILY_JOB_ID) {
                // 通用信息
                trackSubJobList.add(new GeneralSheetSubJob(this, context));
                // 内置应用使用信息
                trackSubJobList.add(new DeviceUsageSubJob(this, context));
                // 白名单配置同步
                trackSubJobList.add(new SyncConfigSubJob(this, context));
            } else{
                // 首次启动信息
                trackSubJobList.add(new FirstBootInfoSubJob(this, context));
                // 设备激活信息
                trackSubJobList.add(new DeviceActiveSubJob(this, context));
                // crash 信息
                trackSubJobList.add(new CrashInfoSubJob(this, context));
                // 网络使用时长
                trackSubJobList.add(new NetDurationSubJob(this, context));
                // 流量统计
                trackSubJobList.add(new DataUsageSubJob(this, context));
                // 用户使用信息
                trackSubJobList.add(new UsageStatesSubJob(this, context));
                // 当前安装应用列表
                trackSubJobList.add(new IAppListSubJob(this, context,
                        configManager.getPeriod("iapp_list", AlarmManager.INTERVAL_DAY)));
                // 当前需要更新应用列表
                trackSubJobList.add(new NAppListSubJob(this, context,
                        configManager.getPeriod("napp_list", AlarmManager.INTERVAL_DAY * 7)));

            }
        }

        // The list is filled before any sub job is posted. A sub job that finishes early therefore
        // removes itself from the full list and cannot bring its size to zero while others are
        // still pending.
        if (trackSubJobList.size() > 0) {
            synchronized (mSubJobList) {
                mSubJobList.clear();
                mSubJobList.addAll(trackSubJobList);
            }
            for (final SubJob s : trackSubJobList) {
                ThreadUtils.postOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        s.startIfNeeded();
                    }
                });
            }
            // Returning true tells the scheduler the work continues on other threads until
            // jobFinished is called; false tells it nothing is running.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LOG.i("onStop DailyJobService jobId = " + params.getJobId());
        // Returning false asks the scheduler not to retry this stopped run. Nothing here stops sub
        // jobs that were already posted.
        return false;
    }

    @Override
    public void onSubJobFinished(SubJob subJob, boolean jobSuccess) {
        synchronized (mSubJobList) {
            mSubJobList.remove(subJob);
            LOG.i("onSubJobFinished remove " + subJob);
            if (mSubJobList.size() == 0) {
                LOG.i("jobFinished cause no running subjob ");
                jobFinished(mJobParams, false);
            }
        }
    }
}
