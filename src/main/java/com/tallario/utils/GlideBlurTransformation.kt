/*
 * A Glide transformation that returns a bitmap the size of the source and ignores outWidth and
 * outHeight. Its disk-cache key is the same fixed string for every instance.
 */
package com.tallario.utils

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Blurs an image for a call screen's background: it is shrunk and stretched back with filtering.
 */
class GlideBlurTransformation(context: Context) : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Each side is divided by 16 and floored at 1, so a 1000×30 image becomes 62×1 rather than
        // a zero-height bitmap, which createScaledBitmap would reject.
        val small = Bitmap.createScaledBitmap(
            toTransform, maxOf(1, toTransform.width / 16), maxOf(1, toTransform.height / 16), true
        )
        return Bitmap.createScaledBitmap(small, toTransform.width, toTransform.height, true)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Glide keys cached results by this digest, so all instances of this blur share cache
        // entries.
        messageDigest.update("com.tallario.utils.GlideBlurTransformation".toByteArray())
    }
}
