/*
 * Binds each cell of the certification step's image grid. The close button's text is the entry id:
 * "0" marks the empty add-photo slot, so its close button is hidden. Any other id gets a close
 * button that deletes that entry from step.images and refreshes gAdapter. An empty image text
 * shows a camera icon that opens the photo chooser; any other text is loaded as an image url.
 */
package com.braderel.douyaorg.views

import android.view.View
import android.widget.ImageView
import android.widget.SimpleAdapter
import com.braderel.douyaorg.R

internal class ImageUploaderViewBinder(private val step: ActivityCertificationFirstStep): SimpleAdapter.ViewBinder {
    override fun setViewValue(view: View, data: Any?, textRepresentation: String?): Boolean {
        when (view.id){
            R.id.iv_close -> {
                if (textRepresentation == "0") {
                    // 第一张空图片的 X
                    view.visibility = View.GONE
                    // The empty listener replaces a handler left on a view that SimpleAdapter
                    // reused from another row.
                    view.setOnClickListener {  }
                } else {
                    view.visibility = View.VISIBLE
                    view.setOnClickListener {
                        // 移除这张
                        val one = step.images.find { it["id"].equals(textRepresentation) }
                        if (one != null) step.images.remove(one)
                        step.gAdapter.notifyDataSetChanged()
                    }
                }
            }
            R.id.iv_image -> {
                if (textRepresentation.isNullOrEmpty()) {
                    view.setOnClickListener {
                        step.showPhotoChoice()
                    }

                    step.loadImg(R.mipmap.ic_big_camera, view as ImageView)
                } else {
                    // 这个数据已经是真实的url
                    view.setOnClickListener {
                    }
                    step.loadImg(textRepresentation, view as ImageView)
                }
            }
        }

        // Returning true tells SimpleAdapter the view is bound, so its own binding does not load
        // the url or id text over it.
        return true
    }
}
