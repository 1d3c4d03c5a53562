/*
 * Binds the cells of step's image grid. For iv_image, empty text shows a camera icon that sets
 * imageType "1" and opens the photo choice; any other text is loaded as the picture. For iv_close,
 * id "0" hides the button; any other id removes that entry from step.images and refreshes
 * gAdapter.
 */
package com.braderel.douyaorg.views

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SimpleAdapter

import com.braderel.douyaorg.R

internal class ImageViewBinder(
    private val step: ActivityCertificationSecondStep
) : SimpleAdapter.ViewBinder {
    override fun setViewValue(view: View, data: Any, textRepresentation: String): Boolean {
        Log.d("binder", view.toString())
        Log.d("binderObject", data.toString())
        Log.d("binderValue", "#" + textRepresentation.toString() + "#")
        when (view.id) {
            R.id.iv_image -> {
                val imageView = view as ImageView
                // Empty text means the cell has no picture yet, so the cell becomes the button
                // that adds one.
                if (textRepresentation.isNullOrEmpty()) {
                    imageView.setOnClickListener {
                        step.imageType = "1"
                        step.showPhotoChoice()
                    }
                    step.loadImg(R.mipmap.ic_big_camera, imageView)
                } else {
                    // A blank listener replaces any camera click handler left on this view when it
                    // was bound to an empty cell earlier.
                    view.setOnClickListener { }
                    step.loadImg(textRepresentation, imageView)
                }
            }
            R.id.iv_close -> {
                // id "0" is the placeholder slot, which cannot be removed
                if (textRepresentation == "0") {
                    view.visibility = View.GONE
                    view.setOnClickListener { }
                } else {
                    view.visibility = View.VISIBLE
                    view.setOnClickListener {
                        // Only the first map with this id is removed. If no map matches, the list
                        // is unchanged but the grid still refreshes.
                        val first = step.images.firstOrNull { it["id"] == textRepresentation }
                        first?.let { step.images.remove(it) }
                        step.gAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        // Returning true tells SimpleAdapter the view is bound, so its default binding does not
        // load the url or id text over it.
        return true
    }
}
