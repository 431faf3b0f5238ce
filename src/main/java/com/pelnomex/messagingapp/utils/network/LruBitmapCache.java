package com.pelnomex.messagingapp.utils.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache for Volley's ImageLoader, keyed by the loader's cache key and sized in
 * bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /**
     * Number of full screens of ARGB_8888 pixels the cache can hold.
     */
    private static final int SCREENS_CACHED = 3;
    private static final int BYTES_PER_PIXEL = 4;

    public LruBitmapCache(Context context) {
        super(getCacheSize(context));
    }

    private static int getCacheSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenBytes = displayMetrics.widthPixels * displayMetrics.heightPixels * BYTES_PER_PIXEL;
        return screenBytes * SCREENS_CACHED;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
