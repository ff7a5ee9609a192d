/*
 * Base unit of work run by a job service or at boot. startIfNeeded checks timeToDoJob, runs doJob,
 * and makes sure finish is called once, so the holder hears about every sub job, due or not.
 */
package com.transsion.dataservice;

import static com.transsion.dataservice.util.DCSUtils.LOG;

import android.content.Context;
import android.util.Log;

public abstract class SubJob {
    protected Context mContext;
    private SubJobHolder mHolder;

    /**
     * null until finish runs, then the result; it tells startIfNeeded whether doJob already
     * finished itself.
     */
    private Boolean mFinished = null;

    public SubJob(SubJobHolder holder, Context context) {
        this.mContext = context;
        mHolder = holder;
    }


    public void finish(boolean jobSuccess) {
        mFinished = jobSuccess;
        if (mHolder != null) {
            mHolder.onSubJobFinished(this, jobSuccess);
        }
    }



    /**
     * doJob must complete its work or call finish before returning. If it returns without
     * finishing, the finally block calls finish(true) at once, even after a logged exception.
     */
    public final void startIfNeeded() {
        if (timeToDoJob()) {
            try {
                doJob();
            } catch (Exception e) {
                LOG.e(Log.getStackTraceString(e));
            } finally {
                if (mFinished == null)
                    finish(true);
            }
        } else {
            LOG.i(getClass().getSimpleName() + " not ready.");
            finish(false);
        }

    }

    public boolean timeToDoJob() {
        return true;
    }

    public abstract void doJob();


}
