/*
 * Sets an app's launcher icon on an ImageView, keeping scaled bitmap icons in a static LRU cache
 * keyed by package name so that repeat calls skip the PackageManager lookup. A null or empty
 * package name, a null PackageManager, or a failed lookup falls back to the system default app
 * icon.
 */
package com.sybelia.network.utils;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.sybelia.network.manager.DensityUtils;

public final class AppIconLoader
{
    // 使用最大内存的 1/16 作为缓存
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) Runtime.getRuntime().maxMemory() / 16){
        // Entries are measured in bytes, so the cache limit of maxMemory()/16 bounds the total
        // pixel memory held. With a 256 MB heap, the cache holds about 16 MB of icons before it
        // evicts the least recently used.
        @Override
        final protected int sizeOf(String key, Bitmap value)
        {
            return value.getByteCount();
        }
    };

    public static void setImage(String packageName, PackageManager pm, ImageView imageView)
    {
        if (imageView == null)
            return;

        if (TextUtils.isEmpty(packageName) || pm == null)
        {
            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }

        Bitmap bitmap = bitmapCache.get(packageName);
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }
        else
        {
            try
            {
                // A package that is not installed makes this throw, and the catch below then shows
                // the default icon instead.
                Drawable iconDrawable = pm.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES).loadIcon(pm);

                // Only bitmap icons are scaled and cached. Other drawable types are set as they
                // are, so they are looked up again on every call.
                if (iconDrawable instanceof BitmapDrawable)
                {
                    bitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                    // 压缩图标大小
                    bitmap = Bitmap.createScaledBitmap(bitmap, DensityUtils.dp2Px(40), DensityUtils.dp2Px(40), false);
                    // The cache stores the 40 dp square copy rather than the source bitmap, so
                    // each entry stays small whatever the original icon size.
                    imageView.setImageBitmap(bitmap);
                    bitmapCache.put(packageName, bitmap);
                }
                else
                {
                    imageView.setImageDrawable(iconDrawable);
                }
            }
            catch (Exception e)
            {
                imageView.setImageResource(android.R.drawable.sym_def_app_icon);
                e.printStackTrace();
            }
        }
    }
}
