/*
 * Gives a view a drawable at once and fills it with a bitmap that arrives later. Drawing, alpha
 * and colour filter pass through to the inner BitmapDrawable once it exists.
 */
package com.fyber.fairbid

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * Draws nothing until [setBitmap], then the bitmap in its bounds. Its intrinsic size is the preset
 * one, or the bitmap's when none was preset (0x0).
 */
internal class PlaceholderDrawable(private val width: Int, private val height: Int) : Drawable() {
    private var image: BitmapDrawable? = null

    fun setBitmap(resources: Resources, bitmap: Bitmap) {
        // Copies the current bounds, since onBoundsChange may have run before there was a bitmap.
        image = BitmapDrawable(resources, bitmap).also { it.bounds = bounds }
        invalidateSelf()
    }

    /**
     * A 40x30 preset stays 40x30 whatever the bitmap is. A preset of 0 reports -1 until a bitmap
     * arrives, then the bitmap drawable's own size.
     */
    override fun getIntrinsicWidth() = if (width > 0) width else image?.intrinsicWidth ?: -1

    override fun getIntrinsicHeight() = if (height > 0) height else image?.intrinsicHeight ?: -1

    override fun onBoundsChange(bounds: Rect) {
        image?.bounds = bounds
    }

    override fun draw(canvas: Canvas) {
        image?.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        image?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        image?.colorFilter = colorFilter
    }

    /**
     * Reported as translucent because the drawable may draw nothing, or a bitmap with transparent
     * pixels.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
