/*
 * Holds process-wide state for the data collection module as a lazily created singleton and
 * connects each process to the system. The main process calls init, which configures
 * AthenaAnalytics, registers receivers and the consent observer, starts boot-time sub jobs and
 * schedules both hourly jobs. The other process calls init2, which registers package, SIM and
 * Bluetooth receivers and schedules only DAILY_JOB_ID_2. The consent flag that the job services
 * and sub jobs read comes from mUserExperienceObserver, and isMainProcess decides which preference
 * file getSharedPreferences returns, so init or init2 must run before either is used.
 */
package com.transsion.dataservice;

import static com.transsion.dataservice.util.DCSUtils.LOG;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.dataservice.track.CrashInfoSubJob;
import com.transsion.dataservice.track.DataUsageSubJob;
import com.transsion.dataservice.track.FirstBootInfoSubJob;
import com.transsion.dataservice.track.GeneralSheetSubJob;
import com.transsion.dataservice.track.IAppListSubJob;
import com.transsion.dataservice.track.NAppListSubJob;
import com.transsion.dataservice.track.NetDurationSubJob;
import com.transsion.dataservice.util.DCSUtils;
import com.transsion.dataservice.util.ThreadUtils;
import com.transsion.ga.AthenaAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DCSModule {
    /**
     * Set only by init; it is passed to AthenaAnalytics and switches logging on.
     */
    private boolean isTestMode;
    private Context mContext;
    private String mCompatDataPath;  // 不需要展开的路径
    /**
     * Consent flag. It stays false until mUserExperienceObserver.onChange runs in this process, so
     * before init or init2 the job services build no sub jobs.
     */
    private boolean mIsUserExperienceOn = false;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DCSModule sDCSModule;
    /**
     * Only init sets this to true. init2 leaves it false, so a process that ran only init2 reads
     * and writes the separate preference file.
     */
    private boolean isMainProcess = false;

    private DCSModule() {

    }

    public static DCSModule getInstance() {
        if (sDCSModule == null) {
            sDCSModule = new DCSModule();
        }
        return sDCSModule;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    /**
     * Picks the preference file by process: the main process uses shared_preference_of_dcs and any
     * other uses the same name with 2 appended, so each process keeps its own sub-job timestamps.
     * If the lookup throws, for example because mContext is still null when neither init nor init2
     * has run, it logs the error and returns null. PeriodicSubJob then treats the job as not due.
     */
    public SharedPreferences getSharedPreferences() {
        try {
            if (isMainProcess) {
                return mContext.getSharedPreferences(Constants.SHARED_PREFERENCE_OF_DCS,
                        Context.MODE_PRIVATE);
            } else {
                return mContext.getSharedPreferences(Constants.SHARED_PREFERENCE_OF_DCS + 2,
                        Context.MODE_PRIVATE);
            }
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
        }
        return null;
    }

    public void init(Context context, boolean isTest) {
        isTestMode = isTest;
        isMainProcess = true;
        // Keeps the application context so the singleton does not hold the caller's context past
        // its lifetime.
        mContext = context.getApplicationContext();

        // Some configurations
        AthenaAnalytics.setWorkMode(3);
        AthenaAnalytics.init(context, "transsion", Constants.DCS_APPID, isTest, false);
        AthenaAnalytics.setMaxCacheFileSize(52428800);
        // Log output is on only in test mode.
        LOG.getBuilder().setLogSwitch(isTest);

        LOG.d("DCS module version " + BuildConfig.VERSION_NAME);

        DCSReceiver receiver = new DCSReceiver(context);

        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        localFilter.addAction(Intent.ACTION_SCREEN_ON);
        localFilter.addAction(Intent.ACTION_SCREEN_OFF);
        localFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        localFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        localFilter.addAction(Intent.ACTION_SHUTDOWN);
        // Registered through LocalBroadcastManager, so the receiver gets these actions only when
        // they are sent through LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, localFilter);

        ContentResolver resolver = context.getContentResolver();
        // Both consent settings are observed, including descendant URIs, and both feed the same
        // observer.
        resolver.registerContentObserver(Settings.System.getUriFor("user_experience"),
                true, mUserExperienceObserver);
        resolver.registerContentObserver(Settings.Global.getUriFor("os_supreme_user_experience"),
                true, mUserExperienceObserver);
        // Runs the observer once by hand so mIsUserExperienceOn matches the current settings
        // before trackWhenBooted reads it. Without this call the flag would stay false until a
        // setting changed.
        mUserExperienceObserver.onChange(true);

        trackWhenBooted(context);

        // Removes the old job only if it targets DailyJobService, then makes sure both current ids
        // are scheduled.
        cancelOldJobService(context, Constants.OLD_DAILY_JOB_ID);
        ensureJobServiceScheduled(context, Constants.DAILY_JOB_ID);
        // Job -1025 runs DailyJobService2, so the system starts the other process, where init2 runs.
        ensureJobServiceScheduled(context, Constants.DAILY_JOB_ID_2);
    }

    /**
     * Setup for the second process. It sets neither isMainProcess, test mode nor AthenaAnalytics,
     * so getSharedPreferences uses the file ending in 2 and trackWhenBooted takes the non-main
     * branch.
     */
    public void init2(Context context) {
        mContext = context.getApplicationContext();

        DCSReceiver receiver = new DCSReceiver(context);

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Once a data scheme is set, the filter matches only intents whose data uses the package
        // scheme, which package broadcasts carry.
        packageFilter.addDataScheme("package");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, packageFilter);

        IntentFilter otherFilter = new IntentFilter();
        otherFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        otherFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        otherFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        otherFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Unlike the package filter, this filter is registered on the real Context, so these
        // system broadcasts arrive directly.
        context.registerReceiver(receiver, otherFilter);

        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(Settings.System.getUriFor("user_experience"),
                true, mUserExperienceObserver);
        resolver.registerContentObserver(Settings.Global.getUriFor("os_supreme_user_experience"),
                true, mUserExperienceObserver);
        mUserExperienceObserver.onChange(true);

        trackWhenBooted(context);

        // This process schedules only the second job id; init schedules DAILY_JOB_ID.
        ensureJobServiceScheduled(context, Constants.DAILY_JOB_ID_2);
    }

    public String getCompatDataPath() {
        return mCompatDataPath;
    }

    public void setCompatDataPath(String dataPath) {
        mCompatDataPath = dataPath;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isUserExperienceEnable() {
        return mIsUserExperienceOn;
    }

    /**
     * Built together with the instance, so it already exists when init or init2 registers it. Its
     * callbacks run on the main thread.
     */
    private final ContentObserver mUserExperienceObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Consent is on when either setting equals 1. A missing setting counts as 0, so
            // consent is off when neither is set.
            mIsUserExperienceOn = Settings.System.getInt(mContext.getContentResolver(),
                    "user_experience", 0) == 1 || Settings.Global.getInt(mContext.getContentResolver(), "os_supreme_user_experience", 0) == 1;
            LOG.d("user_experience : " + mIsUserExperienceOn);

            try {
                // AthenaAnalytics is switched on or off every time either setting changes.
                AthenaAnalytics.enable(mIsUserExperienceOn);
                if (!mIsUserExperienceOn) {
                    SharedPreferences setting = mContext.getSharedPreferences("tcrypto", Context.MODE_PRIVATE);
                    // The contains check writes the gdpr_close record only once, so later calls
                    // with consent off keep the first timestamp. Any JSON or preference error is
                    // printed and swallowed.
                    if (!setting.contains(Constants.GDPR_CLOSE)) {
                        JSONObject json = new JSONObject()
                                .put("event", Constants.GDPR_CLOSE)
                                .put("ts", System.currentTimeMillis())
                                .put("tid", Constants.GDPR_CLOSE_EID)
                                .put("net", DCSUtils.getNetworkType(mContext).ordinal())
                                .put("eparam", "{}");
                        setting.edit().putString(Constants.GDPR_CLOSE, json.toString()).apply();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs at init time, using the consent flag just computed; with consent off the list stays
     * empty. The holder is null, so finish notifies nobody, but sub jobs that extend
     * PeriodicSubJob still record their run time.
     */
    private void trackWhenBooted(Context context) {
        List<SubJob> trackSubJobList = new ArrayList<>();
        if (isUserExperienceEnable()) {
            if (isMainProcess) {
                trackSubJobList.add(new GeneralSheetSubJob(null, context));
            } else {
                // 首次启动信息
                trackSubJobList.add(new FirstBootInfoSubJob(null, context));
                // 当前安装应用列表
                trackSubJobList.add(new IAppListSubJob(null, context));
                // 当前需要更新应用列表
                trackSubJobList.add(new NAppListSubJob(null, context));
                // 网络使用时长
                trackSubJobList.add(new NetDurationSubJob(null, context));
                // 流量统计
                trackSubJobList.add(new DataUsageSubJob(null, context));
                // crash 信息
                trackSubJobList.add(new CrashInfoSubJob(null, context));
            }
        }
        // Each sub job is posted separately, so the calling thread is not blocked.
        for (final SubJob s : trackSubJobList) {
            ThreadUtils.postOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    s.startIfNeeded();
                }
            });
        }
    }

    /**
     * Keeps a pending job only when it is already hourly and needs no network. Otherwise it builds
     * a new one, binding DAILY_JOB_ID to DailyJobService and any other id to DailyJobService2. For
     * example, a pending DAILY_JOB_ID_2 job that is hourly but targets DailyJobService is
     * cancelled and rebuilt for DailyJobService2.
     */
    private void ensureJobServiceScheduled(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo pendingJob = scheduler.getPendingJob(jobId);
        if (pendingJob != null && (pendingJob.getIntervalMillis() == AlarmManager.INTERVAL_HOUR) && pendingJob.getNetworkType() == JobInfo.NETWORK_TYPE_NONE) {
            LOG.i(pendingJob.getId() + " have scheduled");
            // reschedule the second job if it is bound to a different service class
            if (jobId == Constants.DAILY_JOB_ID_2 && !TextUtils.equals(DailyJobService2.class.getName(),
                    pendingJob.getService().getClassName())
            ) {
                scheduler.cancel(jobId);
                LOG.i(jobId + " have scheduled");
                JobInfo.Builder builder = new JobInfo.Builder(
                        jobId,
                        new ComponentName(context.getPackageName(),
                                DailyJobService2.class.getName()));
                // Runs hourly with no network requirement and the platform's minimum flex, and is
                // persisted so it survives a reboot.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                builder.setPeriodic(AlarmManager.INTERVAL_HOUR, JobInfo.getMinFlexMillis());
                builder.setPersisted(true);
                scheduler.schedule(builder.build());
            }
        } else {
            LOG.i(jobId + " have scheduled");
            JobInfo.Builder builder = new JobInfo.Builder(
                    jobId,
                    new ComponentName(context.getPackageName(),
                            jobId == Constants.DAILY_JOB_ID ? DailyJobService.class.getName() : DailyJobService2.class.getName()));
            // Same settings as the rebuild branch, so a job built here passes the check above on
            // the next call.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            builder.setPeriodic(AlarmManager.INTERVAL_HOUR, JobInfo.getMinFlexMillis());
            builder.setPersisted(true);
            scheduler.schedule(builder.build());
        }
    }

    /**
     * Cancels jobId only if a pending job with that id targets DailyJobService. A job bound to any
     * other class, or no pending job, is left alone.
     */
    private void cancelOldJobService(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo pendingJob = scheduler.getPendingJob(jobId);
        if (pendingJob != null) {
            if (pendingJob.getId() == jobId) {
                if (TextUtils.equals(DailyJobService.class.getName(),
                        pendingJob.getService().getClassName())
                ) {
                    scheduler.cancel(jobId);
                    LOG.i(jobId + " have cancelled");
                }
            }
        }
    }
}
