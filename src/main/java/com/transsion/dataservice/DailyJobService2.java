/*
 * JobScheduler entry point bound by DCSModule to DAILY_JOB_ID_2. It follows the same flow as
 * DailyJobService: it builds sub jobs from the job id and this process's consent flag, posts each
 * to a background thread and ends the job when the last one reports back. Unlike DailyJobService,
 * its DAILY_JOB_ID branch does not add the white-list sync.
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
import com.transsion.dataservice.track.UsageStatesSubJob;
import com.transsion.dataservice.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class DailyJobService2 extends JobService implements SubJobHolder {

    /**
     * Sub jobs of the current start that have not reported yet, guarded by its own lock because
     * sub jobs finish on background threads.
     */
    private final List<SubJob> mSubJobList = new ArrayList<>();

    /**
     * Kept for the jobFinished call made after the last sub job reports.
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
        // Reads the flag from the DCSModule instance in this process. The flag is false until init
        // or init2 has run the observer here, and then no sub job is added.
        if (DCSModule.getInstance().isUserExperienceEnable()) {
            // DCSModule binds only DAILY_JOB_ID_2 to this service, so the longer list in the else
            // branch is the one normally built.
            if (mJobParams.getJobId() == Constants.DAILY_JOB_ID) {
                // 通用信息
                trackSubJobList.add(new GeneralSheetSubJob(this, context));
                // 内置应用使用信息
                trackSubJobList.add(new DeviceUsageSubJob(this, context));
            } else {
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

        // Filled before anything is posted, so an early finisher cannot empty the list while other
        // sub jobs are still pending.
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
            // true keeps the job alive until jobFinished; false ends it at once because there is
            // nothing to run.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LOG.i("onStop DailyJobService jobId = " + params.getJobId());
        // No retry is requested for a stopped run.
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
