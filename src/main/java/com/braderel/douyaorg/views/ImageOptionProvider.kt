/*
 * Builds a new ImageOption on each call, so a caller can change it without affecting others. The
 * option crops to a 4:3 ratio, caps each side at 1024 and compresses at quality 80.
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.ActivityBaseWithImageCrop

internal object ImageOptionProvider : () -> ActivityBaseWithImageCrop.ImageOption {
    override fun invoke(): ActivityBaseWithImageCrop.ImageOption {
        val option = ActivityBaseWithImageCrop.ImageOption()
        option.compressQuality = 80
        option.isCrop = true
        option.maxHeight = 1024
        option.maxWidth = 1024 //图片最大的高度和宽度
        option.xRatio = 4f
        option.yRatio = 3f
        return option
    }
}
