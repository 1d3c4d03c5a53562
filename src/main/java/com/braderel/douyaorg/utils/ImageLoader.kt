/*
 * Loads images through Picasso from a resource id, a Uri, or a string holding a web address, a
 * file URI or a local path, and either shows them in an ImageView or saves them as PNG files. Both
 * load paths first ask loadResource for a request. When no request can be built, they report
 * through the shared Callback instead of calling Picasso. Saving goes through a Target that stays
 * in fileTargets from the moment it is queued until Picasso reports success or failure.
 */
package com.braderel.douyaorg.utils

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import java.io.File
import java.io.FileOutputStream
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

object ImageLoader: AnkoLogger {

    // Picasso keeps its targets only weakly, so each file target is held here until it answers.
    private val fileTargets = mutableSetOf<Target>()

    /**
     * Returns null for a blank string, the literal text "null", or a path that is not an existing
     * file. Any type other than Int, String or Uri throws rather than returning null.
     */
    private fun loadResource(uriOrResourceID: Any): RequestCreator? {
        return when(uriOrResourceID) {
            is Int -> Picasso.get().load(uriOrResourceID)
            is String -> {
                if (!uriOrResourceID.isBlank() && uriOrResourceID != "null"){
                    if (uriOrResourceID.startsWith("http"))
                        Picasso.get().load(uriOrResourceID)
                    else if (uriOrResourceID.startsWith("file:///"))
                        Picasso.get().load(uriOrResourceID)
                    else{
                        val file = File(uriOrResourceID)
                        if (file.isFile)
                            Picasso.get().load(file)
                        else
                            null
                    }
                }else
                    null
            }
            is Uri -> Picasso.get().load(uriOrResourceID)
            else -> throw RuntimeException("do not support type: $uriOrResourceID")
        }
    }

    /**
     * The callback gets outFile on success, or an error text when there is no request, the load
     * fails or writing fails.
     */
    fun load(uriOrResourceID: Any, outFile: File, callback: Callback? = null){
        val creator = loadResource(uriOrResourceID)
        if (creator == null){
            // With no request, the error text is the input itself, such as a blank string or a
            // path to a missing file.
            callback?.error(uriOrResourceID.toString())
            return
        }

        val target = object : Target {
            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                fileTargets.remove(this)
                callback?.error(e.toString())
            }

            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                fileTargets.remove(this)
                try {
                    val fOut = FileOutputStream(outFile)
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                    fOut.close()
                    callback?.success(outFile)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback?.error(e.toString())
                }
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            }

        }
        // The target is added before into() because a memory-cache hit can call onBitmapLoaded
        // inside into(). Adding it afterwards would leave it in the set for good.
        fileTargets.add(target)
        creator.into(target)
    }

    /**
     * Lets Java callers leave out the trailing defaults. A 0 for holderRid or errRid means no
     * placeholder or no error image.
     */
    @JvmOverloads
    fun load(uriOrResourceID: Any, iv: ImageView, holderRid: Int = 0, errRid: Int = 0, callback : Callback? = null) {
        val creator = loadResource(uriOrResourceID)
        if (creator == null){
            // Picasso never sees a request here, so the error image has to be set directly.
            if (errRid != 0)
                iv.setImageResource(errRid)
            callback?.error(uriOrResourceID.toString())
            return
        }

        if (holderRid != 0)
            creator.placeholder(holderRid)
        if (errRid != 0)
            creator.error(errRid)

        // Shows the result at once instead of fading in from the placeholder.
        creator.noFade()
               .into(iv, object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
                        callback?.success()
                    }

                    override fun onError(e: Exception) {
                        callback?.error(uriOrResourceID.toString())
                        // The caller gets the original input as text, while the exception itself
                        // goes only to the log.
                        this@ImageLoader.error("load image error: $uriOrResourceID", e)
                    }
                })
    }

    /**
     * Shared by both load functions: success receives the saved File from the file path and null
     * from the ImageView path.
     */
    interface Callback{
        fun error(imgResource: String)
        fun success(any: Any? = null)
    }
}
