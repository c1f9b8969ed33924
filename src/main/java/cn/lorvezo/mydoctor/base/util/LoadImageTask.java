/*
 * Runnable for one image: it sizes the target ImageView, decodes a downsampled bitmap from the
 * file path, caches it, posts an ImgBeanHolder to the loader's uiHandler and releases
 * taskSemaphore so the poller can go on.
 */
package cn.lorvezo.mydoctor.base.util;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

/**
 * 加载线程
 */
class LoadImageTask implements Runnable{

    String path;

    ImageView imageView;

    ImageLoader loader;

    @Override
    public void run(){
        ImageLoader.ImageSize imageSize = loader.getImageViewSize(imageView);//得到显示的区域尺寸

        int reqWidth = imageSize.width;//指定压缩后的宽度

        int reqHeight = imageSize.height;//指定压缩后的高度

        Log.e("data","path = " + path + "\n" + "reqWidth = " + reqWidth + "reqHeight = " + reqHeight);

        Bitmap bitmap = loader.decodeSampledBitmap(path, reqWidth, reqHeight);//压缩图片

        loader.addBitmapToCache(path, bitmap);//向LruCache中加入图片

        ImageLoader.ImgBeanHolder holder = loader.new ImgBeanHolder();

        // Reads the bitmap back from the cache, so an earlier entry for the same path wins over
        // this decode.
        holder.bitmap = loader.getBitmapFromCache(path);
        holder.imageView = imageView;
        holder.path = path;

        Message message = Message.obtain();
        message.obj = holder;

        loader.uiHandler.sendMessage(message);

        loader.taskSemaphore.release();

    }
}
