/*
 * Main-thread handler that unpacks an ImgBeanHolder from a message and sets its bitmap on the
 * ImageView, but only if the view's tag, which must be set, still equals the holder's path.
 */
package cn.lorvezo.mydoctor.base.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

/**
 * 主线程UI消息Handler
 */
class UiHandler extends Handler{
    @Override
    public void handleMessage(Message message){
        ImageLoader.ImgBeanHolder holder = (ImageLoader.ImgBeanHolder)message.obj;
        ImageView imageView = holder.imageView;
        Bitmap bitmap = holder.bitmap;
        String path = holder.path;
        //防止下载完成后imageView已经复用，应再次判断图片路径是否一致
        if(  imageView.getTag().toString().equals(path)){
            imageView.setImageBitmap(bitmap);
        }
    }
}
