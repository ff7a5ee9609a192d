package com.transsion.dataservice.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.transsion.athenacust.AthenaCust;
import com.transsion.dataservice.Constants;
import com.transsion.dataservice.DCSModule;
import com.transsion.dataservice.SubJob;
import com.transsion.dataservice.SubJobHolder;
import com.transsion.dataservice.util.DCSUtils;

import java.util.List;

/**
 * Runs until it has once reported the operator of each active SIM and stored the IMSI per slot,
 * the baseline that DCSReceiver compares against when a SIM changes.
 */
public class FirstBootInfoSubJob extends SubJob {

    public static final String KEY_FIRST_BOOT_INFO_DONE = "track_first_boot_info_done";

    public FirstBootInfoSubJob(SubJobHolder holder, Context context) {
        super(holder, context);
    }

    @Override
    public boolean timeToDoJob() {
        SharedPreferences sharedPreferences = DCSModule.getInstance().getSharedPreferences();
        return sharedPreferences != null && !sharedPreferences.getBoolean(KEY_FIRST_BOOT_INFO_DONE, false);
    }

    @Override
    public void doJob() {
        DCSUtils.LOG.d("------- FirstBootInfoSubJob doJob -------");
        SharedPreferences sharedPreferences = DCSModule.getInstance().getSharedPreferences();
        SubscriptionManager sManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptionInfos = sManager.getActiveSubscriptionInfoList();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (subscriptionInfos != null) {
            for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                int slot = subscriptionInfo.getSimSlotIndex();
                if (subscriptionInfo.getMccString() != null && subscriptionInfo.getMncString() != null) {
                    Bundle eparam = new Bundle();
                    eparam.putInt("yys", slot + 1);
                    eparam.putString("mcc", subscriptionInfo.getMccString());
                    eparam.putString("mnc", subscriptionInfo.getMncString());
                    new AthenaCust("operator", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                }
                editor.putString(slot == 0 ? "track_first_boot_sim1" : "track_first_boot_sim2",
                        DCSUtils.getIMSI(subscriptionInfo.getSubscriptionId()));
            }
        }
        editor.putBoolean(KEY_FIRST_BOOT_INFO_DONE, true).apply();
        finish(true);
    }
}
