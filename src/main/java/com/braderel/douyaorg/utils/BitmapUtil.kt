/*
 * Encodes a bitmap as PNG bytes, optionally recycling it afterwards.
 */
package com.braderel.douyaorg.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

class BitmapUtil{
    companion object {
        fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean):ByteArray{
            val output = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 100 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG,100,output)
            // Recycling must come after compress, because a recycled bitmap can't be encoded.
            if(needRecycle)
                bmp.recycle()
            val result = output.toByteArray()
            try {
                output.close()
            }catch (e: Exception){
                e.printStackTrace()
            }
            return result
        }
    }
}
