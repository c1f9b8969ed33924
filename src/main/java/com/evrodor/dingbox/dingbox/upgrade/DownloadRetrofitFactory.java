/*
 * Downloads firmware files into app storage. load requests the path through the download client
 * and flatMaps the body into saveFirmware. saveFirmware copies the body into the firmware folder
 * under internal files and emits the saved file path. The download and the copy run on the io
 * scheduler, and the subscriber gets its results on the main thread. One OkHttp client is built
 * once and shared by all instances.
 */
package com.evrodor.dingbox.dingbox.upgrade;

import android.content.Context;
import android.util.Log;

import com.evrodor.dingbox.base.netbase.retrofit.BaseRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.dingbox.net.DingSettingApi;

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

public class DownloadRetrofitFactory extends BaseRetrofitFactory{

    private Context context;
    /**
     * Static, so the context of whichever instance first calls getClient builds the client used by
     * every later instance.
     */
    private static volatile OkHttpClient downloadClient = null;

    public DownloadRetrofitFactory(Context context) {
        this.context = context;
    }

    @Override
    public String getHost() {
        return "https://downloads.example/";
    }

    @Override
    public OkHttpClient getClient() {
        // Double-checked locking on the volatile field ensures concurrent first calls build only
        // one client.
        if (downloadClient == null) {
            synchronized (DownloadRetrofitFactory.class) {
                if (downloadClient == null) {
                    downloadClient = new DownloadOKHttpClientFactory(context).create();
                }
            }
        }
        return downloadClient;
    }

    /**
     * Returns the subscription so the caller can cancel; the subscriber receives the local file
     * path or an error.
     */
    public Subscription load(String path, BaseSubscriber<String> subscriber) {
        return create()
                .create(DingSettingApi.class)
                .downloadFile(path)
                .flatMap(new Func1<ResponseBody, Observable<String>>() {
                    @Override
                    public Observable<String> call(ResponseBody responseBody) {
                        return saveFirmware(path, responseBody);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    private Observable<String> saveFirmware(final String path, final ResponseBody responseBody) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // The file name is the last segment of the path; for example, "fw/box/app.zip" is
                // saved as "app.zip".
                String[] split = path.split("/");
                String fileName = split[split.length -1];
                saveFile(fileName,responseBody, new DownLoadHandle() {
                    @Override
                    public void onFailed() {
                        // Any copy failure reaches the subscriber as an error.
                        subscriber.onError(new Throwable("下载失败"));
                    }

                    @Override
                    public void onSuccess(String filePath) {
                        subscriber.onNext(filePath);
                        subscriber.onCompleted();
                    }
                });

            }
        });
    }

    /**
     * Copies the body in 2048-byte chunks into firmware/fileName under the internal files folder.
     * It creates the folder if needed and replaces any existing file of that name. A null body
     * returns without calling either callback.
     */
    private void saveFile(String fileName, ResponseBody responseBody,DownLoadHandle downLoadHandle) {
        String destFileDir;
        if (responseBody == null) {
            return;
        }
        Log.d("jdoe", "saveFile :" + context.getFilesDir().getAbsolutePath());
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        destFileDir = context.getFilesDir().getPath() + File.separator +"firmware";
        Log.d("jdoe", "saveFile destFileDir :" + destFileDir);

        byte[] bytes = new byte[2048];
        int size;
        try {

            inputStream = responseBody.byteStream();
            File file = new File(destFileDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            File outputFile = new File(file, fileName);

            outputStream = new FileOutputStream(outputFile);
            while ((size = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, size);
            }
            outputStream.flush();

            if (downLoadHandle != null) {
                // The reported path joins the same folder and name used to write the file.
                downLoadHandle.onSuccess(destFileDir + File.separator + fileName);
            }

        } catch (IOException e) {
            Log.e("jdoe","IOException e :" + e.toString() );
            if (downLoadHandle != null) {
                downLoadHandle.onFailed();
            }

        } finally {
            // Both streams are closed whatever the outcome, and errors from closing are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {

                }

            }
        }

    }

    /**
     * Result callback for saveFile: onSuccess gets the absolute path of the written file, and
     * onFailed follows an IOException.
     */
    public interface  DownLoadHandle{
        void onSuccess(String filePath);
        void onFailed();
    }
}
