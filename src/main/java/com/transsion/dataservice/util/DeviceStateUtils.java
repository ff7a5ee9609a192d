package com.transsion.dataservice.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the screen-on intervals of this process in memory, for the hourly device usage job.
 */
public class DeviceStateUtils {

    private static final DeviceStateUtils sInstance = new DeviceStateUtils();

    private final List<ScreenOnOff> mScreenOnOffList = new ArrayList<>();

    /**
     * One screen-on interval in wall-clock millis; off is 0 while the screen is still on.
     */
    public static class ScreenOnOff {
        public long on;
        public long off;

        ScreenOnOff(long on, long off) {
            this.on = on;
            this.off = off;
        }

        @Override
        public String toString() {
            return DCSUtils.transferMillisToDate(on) + "~" + (off == 0 ? "" : DCSUtils.transferMillisToDate(off));
        }
    }

    public static DeviceStateUtils getInstance() {
        return sInstance;
    }

    private ScreenOnOff getOpenInterval() {
        int size = mScreenOnOffList.size();
        if (size > 0 && mScreenOnOffList.get(size - 1).off == 0) {
            return mScreenOnOffList.get(size - 1);
        }
        return null;
    }

    public synchronized void recordScreenOn() {
        if (getOpenInterval() == null) {
            mScreenOnOffList.add(new ScreenOnOff(System.currentTimeMillis(), 0));
        }
    }

    public synchronized void recordScreenOff() {
        ScreenOnOff open = getOpenInterval();
        if (open != null) {
            open.off = System.currentTimeMillis();
        }
    }

    /**
     * The intervals that overlap [start, end); an interval still open ends now.
     */
    public synchronized List<ScreenOnOff> queryScreenOnOff(long start, long end) {
        long now = System.currentTimeMillis();
        List<ScreenOnOff> result = new ArrayList<>();
        for (ScreenOnOff onOff : mScreenOnOffList) {
            long off = onOff.off == 0 ? now : onOff.off;
            if (onOff.on < end && off > start) {
                result.add(new ScreenOnOff(onOff.on, off));
            }
        }
        return result;
    }

    public synchronized void trimScreenOnOff(long before) {
        for (Iterator<ScreenOnOff> it = mScreenOnOffList.iterator(); it.hasNext(); ) {
            ScreenOnOff onOff = it.next();
            if (onOff.off != 0 && onOff.off < before) {
                it.remove();
            }
        }
    }
}
