package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.ActivityBaseWithImageCrop

internal object ImageOptionProvider : () -> ActivityBaseWithImageCrop.ImageOption {
    override fun invoke(): ActivityBaseWithImageCrop.ImageOption {
        return ActivityBaseWithImageCrop.ImageOption().apply {
            isCrop = true
            maxHeight = 1024
            maxWidth = 1024
            // Crops to a 4:3 aspect, capped at 1024 px per side, quality 80.
            xRatio = 4f
            yRatio = 3f
            compressQuality = 80
        }
    }
}
