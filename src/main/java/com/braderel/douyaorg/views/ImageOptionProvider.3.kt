package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.ActivityBaseWithImageCrop

/**
 * Builds a fresh option on each call, so callers can change it without affecting others.
 */
internal object ImageOptionProvider : () -> ActivityBaseWithImageCrop.ImageOption {
    override fun invoke(): ActivityBaseWithImageCrop.ImageOption {
        return ActivityBaseWithImageCrop.ImageOption().apply {
            compressQuality = 80
            isCrop = true
            maxHeight = 1024
            maxWidth = 1024
            xRatio = 4f
            yRatio = 3f
        }
    }
}
