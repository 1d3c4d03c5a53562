// Stand-in for ZoomPreviewPicture's loader interfaces (com.previewlibrary.loader): how the image
// preview loads its pictures.
package com.previewlibrary.loader

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.fragment.app.Fragment

interface MySimpleTarget {
    fun onResourceReady()
    fun onLoadFailed(errorDrawable: Drawable?)
}

interface IZoomMediaLoader {
    fun displayImage(context: Fragment, path: String, imageView: ImageView, simpleTarget: MySimpleTarget)
    fun displayGifImage(context: Fragment, path: String, imageView: ImageView, simpleTarget: MySimpleTarget)
    fun onStop(context: Fragment)
    fun clearMemory(c: Context)
}
