/*
 * Drives one image request from choice to file. takeImage and pickImage run only once their
 * permission is held, and the action is parked in pendingAction while a permission request is out.
 * The camera writes into cameraFile through a FileProvider URI, while the gallery returns a
 * content URI. onActivityResult decodes either one into a Bitmap, and processImage turns it into a
 * JPEG in cacheDir whose path goes to saveImg. getImageOption is read only at that last step, so a
 * subclass can change the option between requests.
 */
package com.braderel.douyaorg.base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.braderel.douyaorg.R
import java.io.File
import java.io.FileOutputStream
import org.jetbrains.anko.selector
import org.jetbrains.anko.toast

/**
 * File-private, so reusing the name and value elsewhere does not conflict.
 */
private const val REQUEST_CODE_PERMISSIONS = 200

/**
 * Separate codes let onActivityResult tell the camera result from the gallery result; any other
 * code hits the else branch and is ignored.
 */
private const val REQUEST_CODE_TAKE_IMAGE = 0x2301
private const val REQUEST_CODE_PICK_IMAGE = 0x2302

/**
 * A screen that lets the user take a photo or pick one from the gallery. The picture is cropped
 * to the option's ratio when isCrop is set, scaled to fit maxWidth x maxHeight, compressed at
 * compressQuality into a local file, and that file's path is handed to saveImg.
 */
abstract class ActivityBaseWithImageCrop : ActivityBase() {

    /**
     * Zero or negative constructor values fall back: width or height becomes 1024 and a ratio side
     * becomes 1. Cropping is on only when both aspectX and aspectY are positive, so
     * ImageOption(aspectX = 16, aspectY = 9) crops to 16:9 within 1024 x 1024.
     */
    class ImageOption(
        width: Int = 0,
        height: Int = 0,
        val cropCircle: Boolean = false,
        aspectX: Int = 0,
        aspectY: Int = 0
    ) {
        var compressQuality: Int = 90
        var isCrop: Boolean = aspectX > 0 && aspectY > 0
        var maxWidth: Int = if (width > 0) width else 1024
        var maxHeight: Int = if (height > 0) height else 1024
        var xRatio: Float = if (aspectX > 0) aspectX.toFloat() else 1f
        var yRatio: Float = if (aspectY > 0) aspectY.toFloat() else 1f
    }

    /**
     * The action waiting on a permission request; onPermissionsSettingFinish runs it at most once
     * and then clears it.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Kept between launching the camera and its result, because the capture intent writes to this
     * file instead of returning image data.
     */
    private var cameraFile: File? = null

    /**
     * Returning null makes onActivityResult use a default ImageOption: no crop, at most 1024 x
     * 1024, quality 90.
     */
    open fun getImageOption(): ImageOption? = ImageOption()

    abstract fun saveImg(filePath: String)

    /** Offers the camera or the gallery. */
    fun showPhotoChoice() {
        // Index 0 takes a photo; any other index picks from the gallery.
        selector(null, listOf("拍照", "从相册选择")) { _, i -> if (i == 0) takeImage() else pickImage() }
    }

    fun takeImage() = withPermissions(Manifest.permission.CAMERA) {
        // Falls back to the internal filesDir when external storage is unavailable; the timestamp
        // gives each capture its own file.
        val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir, "camera_${System.currentTimeMillis()}.jpg")
        cameraFile = file
        // The authority must match a FileProvider declared in the manifest whose paths cover this
        // folder, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CODE_TAKE_IMAGE)
    }

    fun pickImage() = withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE) {
        val intent = Intent(Intent.ACTION_PICK).setType("image/*")
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
    }

    private fun withPermissions(vararg perms: String, action: () -> Unit) {
        if (hasPermissions(*perms)) {
            action()
        } else {
            pendingAction = action
            requestPermissions(getString(R.string.msg_need_image_permission), REQUEST_CODE_PERMISSIONS, *perms)
        }
    }

    override fun onPermissionsSettingFinish(requestCode: Int, deniedPermissions: List<String>) {
        super.onPermissionsSettingFinish(requestCode, deniedPermissions)
        // The action runs only for this class's request code and only when nothing was denied; for
        // that code pendingAction is then cleared either way, so a later grant cannot replay it.
        if (requestCode == REQUEST_CODE_PERMISSIONS && deniedPermissions.isEmpty()) pendingAction?.invoke()
        if (requestCode == REQUEST_CODE_PERMISSIONS) pendingAction = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture or pick returns here without calling saveImg.
        if (resultCode != Activity.RESULT_OK) return
        val bitmap = when (requestCode) {
            // The camera result carries no bitmap, so the file written through EXTRA_OUTPUT is
            // decoded; the gallery result is read as a stream from the returned content URI.
            REQUEST_CODE_TAKE_IMAGE -> cameraFile?.let { BitmapFactory.decodeFile(it.absolutePath) }
            REQUEST_CODE_PICK_IMAGE -> data?.data?.let { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
            else -> return
        }
        // Reached for a missing file or URI, a stream that can't be opened, or data BitmapFactory
        // cannot decode.
        if (bitmap == null) {
            toast(R.string.msg_image_unreadable)
            return
        }
        saveImg(processImage(bitmap, getImageOption() ?: ImageOption()).absolutePath)
    }

    /** Crops (when asked) to xRatio:yRatio around the centre, fits the maximum size, compresses. */
    fun processImage(source: Bitmap, option: ImageOption): File {
        var bmp = source
        // Centre crop: an image wider than the target ratio loses its sides, otherwise its top and
        // bottom. For example, 4000 x 3000 at 1:1 gives 4000/3000 ≈ 1.33 > 1, so cw = 3000 and the
        // crop starts at x = 500.
        if (option.isCrop && option.xRatio > 0 && option.yRatio > 0) {
            val target = option.xRatio / option.yRatio
            val w = bmp.width
            val h = bmp.height
            bmp = if (w.toFloat() / h > target) {
                val cw = (h * target).toInt()
                Bitmap.createBitmap(bmp, (w - cw) / 2, 0, cw, h)
            } else {
                val ch = (w / target).toInt()
                Bitmap.createBitmap(bmp, 0, (h - ch) / 2, w, ch)
            }
        }
        // Only shrinks, never enlarges, and keeps the aspect ratio: 2000 x 1000 with a 1024 limit
        // gives scale 0.512 and about 1024 x 512. maxOf(1, ..) stops a side from rounding down to
        // zero.
        val scale = minOf(1f, option.maxWidth.toFloat() / bmp.width, option.maxHeight.toFloat() / bmp.height)
        if (scale < 1f) {
            bmp = Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * scale).toInt()), maxOf(1, (bmp.height * scale).toInt()), true)
        }
        // Each call writes a new timestamped file in cacheDir; nothing here deletes it.
        val out = File(cacheDir, "img_${System.currentTimeMillis()}.jpg")
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, option.compressQuality, it) }
        return out
    }
}
