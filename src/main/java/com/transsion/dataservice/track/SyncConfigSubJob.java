package com.transsion.dataservice.track;

import android.content.Context;

import com.transsion.dataservice.SubJob;
import com.transsion.dataservice.SubJobHolder;
import com.transsion.dataservice.provider.DCSConfigManager;
import com.transsion.dataservice.util.DCSUtils;

/**
 * Sub-job that refreshes the white lists of DCSConfigManager, but only once a cached config has
 * expired; it ends with finish(true), so the holder sees success either way.
 */
public class SyncConfigSubJob extends SubJob {

    public SyncConfigSubJob(SubJobHolder subJobHolder, Context context) {
        super(subJobHolder, context);
    }

    @Override
    public void doJob(){
        DCSUtils.LOG.d("------- SyncConfigSubJob doJob -------");

        // updateWhiteList skips the network call for an unexpired config.
        DCSConfigManager.getInstance(mContext).updateWhiteList();
        finish(true);
    }
}
