/*
 * Decodes drawable resources into bitmaps and keeps them in one shared cache keyed by resource id.
 * The single instance is created the first time it is asked for. loadImageForRes looks in the
 * cache, decodes on a miss and sets whatever it has on the view.
 */
package com.evrodor.dingcare.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

/**
 * Decodes drawable resources once and keeps the bitmaps in a memory cache (an eighth of the heap).
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final LruCache<Integer, Bitmap> cache =
            new LruCache<Integer, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(Integer key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadImageForRes(Resources resources, int resId, ImageView imageView) {
        Bitmap bitmap = cache.get(resId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources, resId);
            // A failed decode is not cached, so the view is given null and the next call tries to
            // decode again.
            if (bitmap != null) {
                cache.put(resId, bitmap);
            }
        }
        imageView.setImageBitmap(bitmap);
    }
}
