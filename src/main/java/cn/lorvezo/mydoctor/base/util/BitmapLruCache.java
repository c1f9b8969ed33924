package cn.lorvezo.mydoctor.base.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * 以图片占用的字节数计算缓存大小
 */
class BitmapLruCache extends LruCache {
    /**
     * For example, a 100x100 RGB_565 bitmap has 200 row bytes, so 200 × 100 = 20000 bytes.
     */
    protected int getBitmapSize(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return getBitmapSize((String) key, (Bitmap) value);
    }

    protected BitmapLruCache() {
        // An eighth of the memory the VM may use, counted in bytes as sizeOf does.
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }
}
