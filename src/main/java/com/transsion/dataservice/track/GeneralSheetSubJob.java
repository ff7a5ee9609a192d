package com.transsion.dataservice.track;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import com.transsion.athenacust.AthenaCust;
import com.transsion.dataservice.Constants;
import com.transsion.dataservice.PeriodicSubJob;
import com.transsion.dataservice.SubJobHolder;
import com.transsion.dataservice.provider.DCSDataManager;
import com.transsion.dataservice.util.DCSUtils;

/**
 * Daily general sheet: the device's IMEIs and serial number.
 */
public class GeneralSheetSubJob extends PeriodicSubJob {

    public GeneralSheetSubJob(SubJobHolder holder, Context context) {
        super(holder, context, AlarmManager.INTERVAL_DAY, "general_sheet");
    }

    @Override
    public void doJob() {
        DCSUtils.LOG.d("------- GeneralSheetSubJob doJob -------");
        Bundle eparam = new Bundle();
        eparam.putString(Constants.IMEI_0, DCSDataManager.getInstance().get(Constants.IMEI_0));
        eparam.putString(Constants.IMEI_1, DCSDataManager.getInstance().get(Constants.IMEI_1));
        eparam.putString("sn", DCSUtils.getSerialNumber());
        new AthenaCust("general", Constants.DCS_APPID).trackCommon(eparam, null).submit();
        finish(true);
    }
}
