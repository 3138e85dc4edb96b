/*
 * Returns an Android Bitmap where Compose's captureToImage() returns an ImageBitmap; the node's
 * bounds are rounded and clamped into the window, so the crop is always at least 1×1 pixel.
 */
package com.welnovex.modmanager.stub

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.window.DialogWindowProvider
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf

/**
 * captureToImage() for Robolectric. Compose's own captureToImage() waits (2 s) in
 * WindowCapture.forceRedraw for a draw pass that Robolectric never runs
 * (robolectric/robolectric#8071), so this copies the node's window with PixelCopy
 * (Robolectric's ShadowPixelCopy; needs @GraphicsMode(NATIVE)) and crops to the node.
 */
fun SemanticsNodeInteraction.captureToBitmap(): Bitmap {
    val node = fetchSemanticsNode("Failed to capture a node to bitmap.")
    val composeView = (node.root as ViewRootForTest).view
    val window = composeView.findWindow() ?: error("no window for $composeView")
    val decor = window.decorView
    val full = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(window, full, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    val b = node.boundsInWindow
    val left = b.left.roundToInt().coerceIn(0, full.width - 1)
    val top = b.top.roundToInt().coerceIn(0, full.height - 1)
    val width = b.width.roundToInt().coerceIn(1, full.width - left)
    val height = b.height.roundToInt().coerceIn(1, full.height - top)
    return Bitmap.createBitmap(full, left, top, width, height)
}

private fun View.findWindow(): Window? {
    var v: View? = this
    while (v != null) {
        if (v is DialogWindowProvider) return v.window
        v = v.parent as? View
    }
    var c = context
    while (c is ContextWrapper) {
        if (c is Activity) return c.window
        c = c.baseContext
    }
    return null
}
