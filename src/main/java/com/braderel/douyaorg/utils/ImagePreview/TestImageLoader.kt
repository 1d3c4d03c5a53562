/*
 * Adapts the preview library's loader interface to the app's ImageLoader, turning its success and
 * error callbacks into the target's ready and failed signals.
 */
package com.braderel.douyaorg.utils.ImagePreview

import android.content.Context
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.braderel.douyaorg.utils.ImageLoader
import com.previewlibrary.loader.IZoomMediaLoader
import com.previewlibrary.loader.MySimpleTarget

/** Loads the preview's pictures with Picasso through ImageLoader. */
class TestImageLoader : IZoomMediaLoader {
    override fun displayImage(context: Fragment, path: String, imageView: ImageView, simpleTarget: MySimpleTarget) {
        ImageLoader.load(path, imageView, 0, 0, object : ImageLoader.Callback {
            override fun success(any: Any?) = simpleTarget.onResourceReady()
            override fun error(imgResource: String) = simpleTarget.onLoadFailed(null)
        })
    }

    /**
     * GIF paths take the same route as still images.
     */
    override fun displayGifImage(context: Fragment, path: String, imageView: ImageView, simpleTarget: MySimpleTarget) =
        displayImage(context, path, imageView, simpleTarget)

    /**
     * No requests or caches are held here per fragment, so stop and clear have nothing to release.
     */
    override fun onStop(context: Fragment) {}

    override fun clearMemory(c: Context) {}
}
