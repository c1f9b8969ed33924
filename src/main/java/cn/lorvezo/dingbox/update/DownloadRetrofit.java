/*
 * Downloads a file through a Retrofit API and stores it in a firmware folder on external storage.
 * download makes the request on an IO thread and flatMaps the response body into downloadFile,
 * which hands it to saveFile. saveFile streams the bytes to disk and reports the full path or a
 * failure through a DownLoadHandle. downloadFile turns that report into onNext plus onCompleted,
 * or onError, which the subscriber receives on the main thread. The HTTP client is the shared one
 * from DownloadClient.
 */
package cn.lorvezo.dingbox.update;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.lorvezo.dingbox.data.api.DingSettingApi;
import cn.lorvezo.dingbox.net.retrofit.AbstractRetrofitFactory;
import cn.lorvezo.dingbox.net.task.BaseSubscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DownloadRetrofit extends AbstractRetrofitFactory {
    private Context context;

    public DownloadRetrofit(Context context) {
        this.context = context;
    }

    private Observable<String> downloadFile(final String saveName, final ResponseBody body) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // Only the text after the last slash becomes the local file name: "fw/v2/app.zip"
                // gives "app.zip", and a name with no slash is kept whole.
                String[] fields = saveName.split("/");
                saveFile(fields[fields.length - 1], body, new DownLoadHandle() {
                    @Override
                    public void onSuccess(String fileName) {
                        subscriber.onNext(fileName);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onFailure() {
                        subscriber.onError(new Throwable("下载失败"));

                    }
                });
            }
        });
    }


    /**
     * If body is null, nothing is written and the handle is never called.
     */
    final void saveFile(String saveName, ResponseBody body, DownLoadHandle downLoadHandle) {
        InputStream is = null;
        // Copies the body 2048 bytes at a time.
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        if (body != null) {
            Log.d("devuser", "saveFile :" + Environment.getExternalStorageDirectory().getAbsolutePath());
            // The target folder is the external storage path plus "/firmware"; mkdirs creates it
            // when it is missing.
            String destFileDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "firmware";
            Log.d("devuser", "saveFile destFileDir :" + destFileDir);
            try {
                is = body.byteStream();
                File dir = new File(destFileDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, saveName);
                fos = new FileOutputStream(file);
                // read returns -1 at end of stream; each chunk writes only the len bytes actually
                // read.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                if (null != downLoadHandle) {
                    // The handle receives the full path, folder plus file name, not just the name.
                    downLoadHandle.onSuccess(destFileDir + File.separator + saveName);
                }

            } catch (IOException e) {
                // Any IOException from reading the body or from opening or writing the file ends
                // up here; a partly written file is left on disk.
                Log.e("devuser", "IOException e :" + e.toString());
                if (null != downLoadHandle) {
                    downLoadHandle.onFailure();
                }
            } finally {
                // The two streams close in separate try blocks so a failure closing one still
                // closes the other; errors while closing are ignored.
                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                }
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * saveName is both the path requested from the API and the source of the local file name.
     */
    public Subscription download(final String saveName, BaseSubscriber<String> subscriber) {
        // subscribeOn(io) keeps the request and the disk write off the main thread; observeOn
        // delivers the path or the error on the main thread.
        return createRetrofit().create(DingSettingApi.class)
                .downloadFile(saveName)
                .flatMap(new Func1<ResponseBody, Observable<String>>() {
                    @Override
                    public Observable<String> call(ResponseBody responseBody) {
                        return downloadFile(saveName, responseBody);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public interface DownLoadHandle {
        void onSuccess(String fileName);

        void onFailure();
    }

    @Override
    public OkHttpClient createClient() {
        // Uses the shared client, so the cache and the progress interceptor apply to every
        // download.
        return DownloadClient.getClient(context);
    }

    @Override
    public String getBaseUrl() {
        return "https://dl.firmware.example/";
    }
}
