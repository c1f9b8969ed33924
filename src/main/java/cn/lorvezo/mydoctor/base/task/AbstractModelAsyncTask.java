package cn.lorvezo.mydoctor.base.task;

import android.os.AsyncTask;

/**
 * 任何AsyncTask的基类
 */
public abstract class AbstractModelAsyncTask<P,TResult> extends AsyncTask<P,Integer,TResult> {

}
