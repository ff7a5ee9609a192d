/*
 * Callback through which a sub job reports completion to its owner.
 */
package com.transsion.dataservice;

public interface SubJobHolder {
    void onSubJobFinished(SubJob subJob, boolean jobSuccess );
}
