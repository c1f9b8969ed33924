/*
 * AsyncTaskLoader base that runs the subclass's doLoadData on a background thread, catches any
 * exception into a field instead of throwing, and caches the last good result. onStartLoading
 * redelivers cached data and forces a new load when nothing is cached or the content changed.
 * deliverResult keeps the data only if no exception was recorded, and onReset and onStopLoading
 * cancel pending work.
 */
package cn.lorvezo.mydoctor.base.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.IOException;

/**
 * 任何AsyncTaskLoader的基类
 */
public abstract class AbstractModelLoader<TResult> extends AsyncTaskLoader<TResult> {

    protected TResult data;

    public AbstractModelLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(TResult data) {
        if (isReset()) return;

        if (exception == null){
            this.data = data;
        }else{
            this.data = null;
        }

        super.deliverResult(data);
    }

    public abstract TResult doLoadData() throws IOException;

    private Exception exception;

    public Exception getException() {
        return exception;
    }

    @Override
    public TResult loadInBackground() {

        TResult data = null;

        // Cleared first so an error from an earlier load does not survive a later successful one.
        exception = null;

        try {
             data = doLoadData();
        } catch (Exception e) {

            exception = e;

            Log.e("AbstractModelLoader",String.valueOf(e.getMessage()));
        }

        return data;
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        data = null;
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }

        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        cancelLoad();
    }
}
