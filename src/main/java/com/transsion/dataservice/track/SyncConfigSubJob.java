package com.transsion.dataservice.track;

import android.content.Context;

import com.transsion.dataservice.DCSModule;
import com.transsion.dataservice.SubJob;
import com.transsion.dataservice.SubJobHolder;
import com.transsion.dataservice.http.HttpUtils;
import com.transsion.dataservice.provider.DCSConfigManager;
import com.transsion.dataservice.util.DCSUtils;

/**
 * Sub-job that refreshes the server-side logging config, but only once the cached config has
 * expired; every path ends with finish(true), so the holder sees success either way.
 */
public class SyncConfigSubJob extends SubJob {

    public SyncConfigSubJob(SubJobHolder subJobHolder, Context context) {
        super(subJobHolder, context);
    }

    @Override
    public void doJob(){
        DCSUtils.LOG.d("------- SyncConfigSubJob doJob -------");

        DCSConfigManager configManager = DCSConfigManager.getInstance();
        // Unexpired config skips the network call entirely.
        if (!configManager.isExpired()) {
            finish(true);
            return;
        }
        String url;
        if(DCSModule.getInstance().isTestMode()) {
             url  = "https://ds-test.dataservice.example/logconf/v1/secret";
        } else {
           url = "https://ds.dataservice.example/logconf/v1/secret";
        }
         // The current version is sent so the server can answer relative to it; the reply goes to
         // updateServerConfig unchecked.
         String s = HttpUtils.doPost(url, "", configManager.getVersion());
         configManager.updateServerConfig(s);
         finish(true);
    }
}
