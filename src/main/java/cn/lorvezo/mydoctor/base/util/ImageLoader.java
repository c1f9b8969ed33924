/*
 * Holds the shared state of an asynchronous bitmap loader: a task queue read FIFO or LIFO, an LRU
 * bitmap cache sized in bytes, a thread pool, a handler on a poller thread, a main-thread handler
 * and two semaphores. Load tasks ask it for the target view size, decode a downsampled file into
 * the cache and post the result to uiHandler. The poller's handler moves queued tasks into the
 * pool, paced by taskSemaphore. takeTask is synchronized because it changes the shared queue.
 */
package cn.lorvezo.mydoctor.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

public class ImageLoader {



    private Type type;//任务队列的取出方式

    public enum Type{
        FIFO,LIFO
    }

    ExecutorService threadPool;//线程池

    Handler pollerHandler;//后台轮询线程的Handler

    Handler uiHandler;//主线程UI消息Handler


    /**
     * Released by PollerThread once pollerHandler is assigned, so a waiter knows the handler
     * exists.
     */
    volatile Semaphore handlerReady;

    /**
     * Released by LoadImageTask after each load and acquired by the poller after each dispatch.
     */
    volatile Semaphore taskSemaphore;

    private LruCache<String,Bitmap> bitmapCache = new BitmapLruCache();//图片缓存容器

    private LinkedList<Runnable> taskQueue;//图片加载任务任务队列

    //返回图片展示区域的尺寸
    class ImageSize{
        int width;

        int height;

        private ImageSize(){}

    }

    //保存显示的图片,字符串地址,以及ImageView容器
    class ImgBeanHolder{
        String path;

        ImageView imageView;

        Bitmap bitmap;
    }

    //返回图片的压缩率
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight){
        int height = options.outHeight;

        int width = options.outWidth;

        int inSampleSize = 1;
        // Scales only when both sides exceed the request; for example, 4000x3000 into 1000x1000
        // gives ratios 4 and 3, so the sample size is 4.
        if(width > reqWidth && height > reqHeight){

            int widthRadio = Math.round((float)width/(float)reqWidth);

            int heightRadio = Math.round((float)height/(float)reqHeight);

            inSampleSize = Math.max(widthRadio,heightRadio);
        }

        return inSampleSize;
    }

    //反射并获取图片View显示区域尺寸的信息
    private static int getFieldValue(Object object,String fieldName){
        int value = 0;


        try{
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer)field.get(object);
            // Rejects 0 and Integer.MAX_VALUE as unset; the result stays 0 on any reflection
            // failure.
            if(fieldValue > 0 && fieldValue < Integer.MAX_VALUE){
                value = fieldValue;
                Log.e("TAG",""+value);
            }
        }catch (Exception e){

        }

        return value;
    }
    //从LruCache缓存中获取一张图片实例
    Bitmap getBitmapFromCache(String key){
        return bitmapCache.get(key);
    }

    //加载压缩图片
    Bitmap decodeSampledBitmap(String path, int width, int height){
        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass reads only outWidth and outHeight and allocates no pixels, so the sample
        // size can be chosen before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);


        options.inSampleSize = calculateInSampleSize(options, width, height);



        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        return bitmap;
    }

    //得到ImageView显示图片的区域尺寸
    ImageSize getImageViewSize(ImageView imageView){
        ImageSize imageSize = new ImageSize();
        DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();

        ViewGroup.LayoutParams lp = imageView.getLayoutParams();


        // Width falls back in this order: laid-out width (skipped for WRAP_CONTENT), the layout
        // param, the view's max width through reflection, then the screen width.
        int width = (lp.width ==   ViewGroup.LayoutParams.WRAP_CONTENT ? 0 :
                imageView.getWidth());//获得实例宽度

        if(width <= 0){
            width = lp.width;
        }

        if(width <= 0){
            width = getFieldValue(imageView, "mMaxWidth");
        }

        if(width <= 0){
            width = displayMetrics.widthPixels;
        }


        int height = (lp.height ==   ViewGroup.LayoutParams.WRAP_CONTENT ? 0 :
                imageView.getHeight());//获得实例高度

        if(height <= 0){
            height = lp.height;
        }

        if(height <= 0){
            height = getFieldValue(imageView, "mMaxHeight");
        }

        if(height <= 0){
            height = displayMetrics.heightPixels;
        }

        imageSize.width = width;
        imageSize.height = height;

        return imageSize;
    }

    final synchronized Runnable takeTask(){

        Runnable runnable = null;
        if(type == Type.FIFO){
            // LinkedList removal throws on an empty queue, so each call must match one queued
            // task.
            runnable = taskQueue.removeFirst();
        }else if(type == Type.LIFO){
            runnable = taskQueue.removeLast();
        }

        return runnable;
    }
    //将一张图片add到图片缓存容器中
    void addBitmapToCache(String path, Bitmap bitmap){
        // Keeps the first bitmap stored for a path and does not cache null results from failed
        // decodes.
        if(getBitmapFromCache(path) == null){
           if(bitmap != null){
               bitmapCache.put(path,bitmap);
           }
        }
    }

}
