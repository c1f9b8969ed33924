/*
 * Abstract list fragment that runs one loader through the LoaderManager and passes its result to
 * the subclass. startLoading restarts loader id 100 with the inner callbacks; onCreateLoader gets
 * the loader from createLoader, and onLoadFinished casts the raw result, hands it to
 * handleResponse, then ends the refresh on the pull-to-refresh view.
 */
package cn.lorvezo.mydoctor.base.fragment.list;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;

import retrofit2.Response;

public abstract class PageLoaderListFragment<D extends BaseResponse> extends PullToRefreshListFragment<D>{

    private LoaderManager.LoaderCallbacks<Response<D>> loaderCallbacks = new  LoaderManager.LoaderCallbacks() {

        @Override
        public void onLoaderReset(Loader loader) {
        }

        @Override
        public void onLoadFinished(Loader loader, Object response) {
            onLoadResult( loader, (Response<D>)response );
        }

        public void onLoadResult( Loader<Response<D>> loader, Response<D> response ) {
            handleResponse( response );
            // Runs after handleResponse, so the refresh indicator stops only once the data has
            // been handled.
            getRefreshView().onRefreshComplete2();
        }

        @Override
        public Loader<Response<D>> onCreateLoader(int id, Bundle args) {
            return createLoader();
        }
    };

    public abstract void  handleResponse(Response<D> response);

    public abstract Loader<Response<D>> createLoader();

    public void startLoading(){
        // restartLoader drops any existing loader with id 100, so each call makes a new request
        // through createLoader rather than reusing a cached result.
        getLoaderManager().restartLoader(100, null, loaderCallbacks);
    }
}
