/*
 * Holds device properties as string pairs in a concurrent map, filling the two IMEI keys on first
 * read from DCSUtils.getIMEI and caching any non-empty result.
 */
package com.transsion.dataservice.provider;

import com.transsion.dataservice.util.DCSUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DCSDataManager {
    private static final DCSDataManager sInstance = new DCSDataManager();

    private final Map<String, String> mDeviceData = new ConcurrentHashMap<>();

    private DCSDataManager() {
    }

    public static DCSDataManager getInstance() {
        return sInstance;
    }

    /**
     * Null keys or values are ignored rather than stored.
     */
    public void set(String key, String value) {
        if (key != null && value != null) {
            mDeviceData.put(key, value);
        }
    }

    /**
     * Returns a stored value as is; otherwise "iid" and "iid2" fetch the IMEI of slot 0 and 1, and
     * any other key returns "". Only a non-empty result is cached, so an empty lookup is retried
     * next time, and a null propKey throws from the map's containsKey.
     */
    public String get(String propKey) {
        if (mDeviceData.containsKey(propKey)) {
            return mDeviceData.get(propKey);
        } else {
            String propValue = "";
            switch (propKey) {
            case "iid":
                propValue = DCSUtils.getIMEI(0);
                break;
            case "iid2":
                propValue = DCSUtils.getIMEI(1);
                break;
            case "oneid":
                propValue = mDeviceData.get(propKey);
                break;
            }
            if (propValue != null && propValue.length() > 0) {
                mDeviceData.put(propKey, propValue);
            }
            return propValue;
        }
    }
}
