/*
 * Supplies the download-specific parts of an OkHttp client. A network interceptor swaps each
 * response body for a FileResponseBody, so reading the body posts progress events. A disk cache
 * goes under the app's external cache directory.
 */
package cn.lorvezo.dingbox.update;

import android.content.Context;

import cn.lorvezo.dingbox.net.client.AbstractOkhttpClientBuilder;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadClientBuilder extends AbstractOkhttpClientBuilder {

    private Context context;

    public DownloadClientBuilder(Context context) {
        this.context = context;
    }

    @Override
    public void configureNetwork(OkHttpClient.Builder builder) {
        // As a network interceptor it sees only responses fetched over the network, so bodies
        // served from the cache are not wrapped.
        builder.addNetworkInterceptor(new FileLoadInterceptor());
    }

    @Override
    public void configureExtras(OkHttpClient.Builder builder) {
        File cacheDirectory = new File(context.getExternalCacheDir(), "OKHttpCache");
        // The cache limit is 10 * 1024 * 1024 = 10,485,760 bytes.
        Cache cache = new Cache(cacheDirectory, 10 * 1024 * 1024);
        builder.cache(cache);
    }

    // Wraps each response body so that read progress is posted on DingBus
    private static class FileLoadInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            // Only the body is replaced; newBuilder copies the status and headers from the
            // original response.
            return response.newBuilder()
                    .body(new FileResponseBody(response))
                    .build();
        }
    }
}
