// Stand-in for ZoomPreviewPicture's ZoomMediaLoader (com.previewlibrary): keeps the loader that
// init is given.
package com.previewlibrary

import com.previewlibrary.loader.IZoomMediaLoader

class ZoomMediaLoader private constructor() {
    /**
     * Nothing in this stub reads the loader back, while the library's preview screens take it
     * through getLoader().
     */
    private var loader: IZoomMediaLoader? = null

    fun init(loader: IZoomMediaLoader) {
        this.loader = loader
    }

    companion object {
        private val instance = ZoomMediaLoader()

        @JvmStatic
        fun getInstance(): ZoomMediaLoader = instance
    }
}
