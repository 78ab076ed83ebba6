/*
 * Returns a placeholder drawable at once and fills it with an image fetched in the background.
 * loadPreSized creates the placeholder and hands the download to the executor; load is the same
 * call with a size of 0x0. downloadAndDecode opens an http or https stream directly, or any other
 * scheme through the content resolver, then decodes it and posts the bitmap swap to the main
 * handler. The optional callback receives the bitmap, or null on failure, from the executor
 * thread.
 */
package com.fyber.fairbid.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler

import com.fyber.fairbid.PlaceholderDrawable

import java.io.InputStream
import java.net.URL
import java.util.concurrent.ExecutorService

internal object DrawableLoader {
    /**
     * Loads without a preset size. Returns the [PlaceholderDrawable] immediately;
     * the image is downloaded and decoded on [executor].
     */
    fun load(
        context: Context,
        uri: Uri,
        executor: ExecutorService,
        mainHandler: Handler,
        onFinishedCallback: ((Bitmap?) -> Unit)? = null
    ): Drawable = loadPreSized(
        context = context,
        uri = uri,
        width = 0,
        height = 0,
        executor = executor,
        mainHandler = mainHandler,
        onFinishedCallback = onFinishedCallback
    )

    /**
     * Returns a placeholder of the given size at once and fills it in on the
     * main thread after the image has been downloaded and decoded on [executor].
     */
    fun loadPreSized(
        context: Context,
        uri: Uri,
        width: Int,
        height: Int,
        executor: ExecutorService,
        mainHandler: Handler,
        onFinishedCallback: ((Bitmap?) -> Unit)? = null
    ): Drawable {
        val placeholder = PlaceholderDrawable(width, height)
        Logger.debug(
            "DrawableLoader - load requested [uri=$uri size=${width}x${height} " +
                "scheme=${uri.scheme}] — placeholder returned, downloading off-thread"
        )
        // The download runs on the executor, so the caller is not blocked.
        executor.execute {
            downloadAndDecode(
                uri = uri,
                context = context,
                mainHandler = mainHandler,
                onFinishedCallback = onFinishedCallback,
                placeholder = placeholder
            )
        }
        // Returned before the download finishes; the task holds this same instance and fills it in
        // later.
        return placeholder
    }

    private fun downloadAndDecode(
        uri: Uri,
        context: Context,
        mainHandler: Handler,
        onFinishedCallback: ((Bitmap?) -> Unit)?,
        placeholder: PlaceholderDrawable
    ) {
        Logger.debug("DrawableLoader - download started [uri=$uri]")
        val scheme = uri.scheme
        // Stays null if opening fails, the stream is null, or decoding yields no bitmap.
        var bitmap: Bitmap? = null
        try {
            // Web URIs are fetched directly, anything else goes through the content resolver.
            val stream: InputStream? = when (scheme) {
                "http", "https" -> URL(uri.toString()).openStream()
                else -> context.contentResolver.openInputStream(uri)
            }
            // use closes the stream after decoding, even when decoding throws.
            bitmap = stream?.use { BitmapFactory.decodeStream(it) }
        } catch (exception: Exception) {
            // Any exception is only logged, so the callback below still runs, with null.
            Logger.debug("DrawableLoader - download/decode failed [uri=$uri]", exception)
        }

        if (bitmap != null) {
            Logger.debug(
                "DrawableLoader - decoded [uri=$uri " +
                    "bitmap=${bitmap.width}x${bitmap.height}] — posting swap to main"
            )
            // The bitmap is set on the placeholder on the main-handler thread, never on the
            // executor thread.
            mainHandler.post { applyBitmap(placeholder, context, bitmap) }
        } else {
            Logger.warn("DrawableLoader - no bitmap, icon stays empty [uri=$uri]")
        }

        // Called on the executor thread, possibly before the posted swap has run.
        onFinishedCallback?.invoke(bitmap)
    }

    private fun applyBitmap(
        placeholder: PlaceholderDrawable,
        context: Context,
        bitmap: Bitmap
    ) {
        placeholder.setBitmap(context.resources, bitmap)
    }
}
