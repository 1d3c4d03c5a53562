package com.braderel.douyaorg.views

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SimpleAdapter
import com.braderel.douyaorg.R

/**
 * Binds upload-grid cells: an empty image value shows a camera placeholder that opens the picker,
 * and a close value of "0" hides the delete button.
 */
internal class ImageUploaderBinder(private val activity: ActivityCertificationSecondStep) : SimpleAdapter.ViewBinder {
    override fun setViewValue(view: View, data: Any, textRepresentation: String): Boolean {
        Log.d("binder", view.toString())
        Log.d("binderObject", data.toString())
        Log.d("binderValue", "#$textRepresentation#")
        when (view.id) {
            R.id.iv_image2 -> if (textRepresentation.isEmpty()) {
                view.setOnClickListener {
                    activity.imageType = "2"
                    activity.showPhotoChoice()
                }
                activity.loadImg(R.mipmap.ic_big_camera, view as ImageView)
            } else {
                // An empty listener replaces any picker listener left on a recycled cell that now
                // shows an image.
                view.setOnClickListener { }
                activity.loadImg(textRepresentation, view as ImageView)
            }
            R.id.iv_close2 -> if (textRepresentation == "0") {
                view.visibility = View.GONE
                view.setOnClickListener(ImageUploaderCloseListener)
            } else {
                view.visibility = View.VISIBLE
                view.setOnClickListener(Image2RemoveClickListener(activity, textRepresentation))
            }
        }
        // Returning true tells SimpleAdapter the view is bound, so its default binding does not
        // load the url or id text over it.
        return true
    }
}

/**
 * Does nothing: it replaces a delete listener left on a recycled cell whose close button is hidden.
 */
internal object ImageUploaderCloseListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
