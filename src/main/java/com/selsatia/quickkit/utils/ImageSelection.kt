/*
 * Lets an activity pick an image or a video from the gallery or the camera and hands a local file
 * path back through a callback. selectImage and selectVedio show a two-item selector, ask for
 * camera permission when needed, store the caller's callback in the shared companion field block,
 * and start an activity for result with one of four request codes. Results reach this code only
 * when the host forwards its activity result to onActivityResult, which routes on the request
 * code. Images are decoded to a Bitmap and written as a JPEG by save, while videos are copied from
 * their Uri into the external cache by getFilePathFromURI and copy. Because block is a single
 * field, only the callback from the latest selection that started a picker is reached.
 */
package com.selsatia.quickkit.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.litesuits.common.io.IOUtils
import com.selsatia.quickkit.application.QApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.jetbrains.anko.selector

class ImageSelection {
    companion object {
        /**
         * Request codes passed to startActivityForResult and matched again in onActivityResult, so
         * each must differ from the others.
         */
        internal val SELECT_PICTURE = 0
        internal var SELECT_CAMERA = 1
        internal var SELECT_VEDIO = 2
        internal var SELECT_VEDIO_CAMERA = 3
        internal var vedioPath: String = ""
        /**
         * Callback shared by image and video selection; it is set to null only after a saved image
         * path is delivered.
         */
        internal var block: ((path: String) -> Unit)? = null

        /**
         * 选择照片
         */
        fun selectImage(activity: Activity, block: (path: String) -> Unit) {
            // Registering block inside the action, not on entry, means an earlier callback stays
            // in place when the selector is dismissed without a choice.
            val selectFromPicture = {
                ImageSelection.block = block
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                activity.startActivityForResult(intent, SELECT_PICTURE)
            }
            val selectFromCamera = {
                ImageSelection.block = block
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                activity.startActivityForResult(intent, SELECT_CAMERA)
            }
            val items = listOf("相册", "相机")
            // The index i follows the order of items, so 0 is the gallery and 1 is the camera;
            // reordering items requires reordering the branches.
            activity.selector("选择图片", items) { _, i ->
                when (i) {
                    0 -> { selectFromPicture() }
                    1 -> {
                        // The camera starts at once when the permission group is already held;
                        // otherwise it starts only if every requested permission is granted, and a
                        // denial leaves the callback uninvoked.
                        if (XXPermissions.isHasPermission(activity, Permission.Group.CAMERA)) {
                            selectFromCamera()
                        } else {
                            XXPermissions.with(activity)
                                .permission(Permission.Group.CAMERA)
                                .request(object : OnPermission {
                                    override fun hasPermission(granted: MutableList<String>?, isAll: Boolean) {
                                        if (isAll) { selectFromCamera() }
                                    }
                                    override fun noPermission(denied: MutableList<String>?, quick: Boolean) {}
                                })
                        }
                    }
                }
            }
        }

        /**
         * 选择视屏
         */
        fun selectVedio(activity: Activity, block: (path: String) -> Unit) {
            // Same flow as selectImage, but the chooser is filtered to video MIME types and uses
            // request code SELECT_VEDIO.
            val selectFromPicture = {
                ImageSelection.block = block
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "video/*"
                activity.startActivityForResult(intent, SELECT_VEDIO)
            }
            // The recorded video comes back as a Uri in the result, which the SELECT_VEDIO_CAMERA
            // branch copies like a gallery pick.
            val selectFromCamera = {
                ImageSelection.block = block
                val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                activity.startActivityForResult(intent, SELECT_VEDIO_CAMERA)
            }
            val items = listOf("相册", "相机")
            activity.selector("选择视频", items) { _, i ->
                when (i) {
                    0 -> { selectFromPicture() }
                    1 -> {
                        if (XXPermissions.isHasPermission(activity, Permission.Group.CAMERA)) {
                            selectFromCamera()
                        } else {
                            XXPermissions.with(activity)
                                .permission(Permission.Group.CAMERA)
                                .request(object : OnPermission {
                                    override fun hasPermission(granted: MutableList<String>?, isAll: Boolean) {
                                        if (isAll) { selectFromCamera() }
                                    }
                                    override fun noPermission(denied: MutableList<String>?, quick: Boolean) {}
                                })
                        }
                    }
                }
            }
        }

        internal fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // A null result Intent ends handling without calling block.
            data ?: return
            if (requestCode == SELECT_PICTURE || requestCode == SELECT_CAMERA) { // 选取图片
                // Image results other than RESULT_OK are ignored and block stays set.
                if (resultCode == Activity.RESULT_OK) {
                    val uri: Uri? = data.data
                    // Camera results carry a thumbnail in the extras instead of a Uri
                    val bitmapImage = if (uri == null) {
                        data.extras?.get("data") as? Bitmap
                    } else {
                        // Gallery picks are decoded from the content resolver, and use closes the
                        // stream even if decoding throws.
                        val inputStream = QApplication.context?.contentResolver?.openInputStream(uri)
                        inputStream.use { BitmapFactory.decodeStream(it) }
                    }
                    // An undecodable image reports an empty path, and block is not cleared.
                    if (bitmapImage == null) {
                        block?.invoke("")
                        return
                    }
                    // For example, a decoded photo is written to the cache directory as tmp.jpg,
                    // and that file's path is passed to block.
                    val path = save(bitmapImage)
                    block?.invoke(path)
                    block = null
                }
            } else if (requestCode == SELECT_VEDIO) { // 选取视屏
                // The video branches do not check resultCode; a failed copy (null path) is
                // delivered as an empty string.
                val uri: Uri = data.data!!
                val path = getFilePathFromURI(activity, uri)
                block?.invoke(path ?: "")
            } else if (requestCode == SELECT_VEDIO_CAMERA) {
                val uri: Uri = data.data!!
                val path = getFilePathFromURI(activity, uri)
                block?.invoke(path ?: "")
            }
        }

        /**
         * A false from compress and an exception while flushing or closing both count as failure.
         * Every call writes the same cacheDir/tmp.jpg, so a later image replaces the earlier file.
         */
        private fun save(bitmap: Bitmap): String {
            val file = File(QApplication.context?.cacheDir, "tmp.jpg")
            var out: FileOutputStream? = null
            var saved = false
            try {
                out = FileOutputStream(file)
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                out?.flush()
                out?.close()
            } catch (e: Exception) {
                saved = false
                e.printStackTrace()
            }
            // A failed save gives an empty path, as an undecodable image does.
            return if (saved) file.path else ""
        }

        /**
         * Copies the content behind a Uri into the external cache directory as an
         * .mp4 file named after the Uri's last path segment and returns its path.
         *
         * @param context The context.
         * @param contentUri The Uri to copy from.
         * @return the copied file's path, or null if the Uri has no file name or the copy fails.
         */
        @Throws(UnsupportedEncodingException::class)
        fun getFilePathFromURI(context: Context, contentUri: Uri): String? {
            val name = getFileName(contentUri)
            if (TextUtils.isEmpty(name)) {
                return null
            }
            // The name is URL-encoded and always given an .mp4 extension. For example, a Uri path
            // "/document/video:17" gives the name "video:17", which is encoded to "video%3A17" and
            // stored as video%3A17.mp4 in the external cache.
            val file = File(QApplication.context?.externalCacheDir, File.separator + URLEncoder.encode(name, "utf-8") + "." + "mp4")
            if (!copy(context, contentUri, file)) return null
            return file.absolutePath
        }

        /**
         * Returns the text after the last '/' of the Uri path. A path without '/' gives null, and
         * a trailing '/' gives an empty string, which getFilePathFromURI treats as having no name.
         */
        fun getFileName(uri: Uri?): String? {
            if (uri == null) return null
            var fileName: String? = null
            var path = uri.path!!
            val cut = path.lastIndexOf('/')
            if (cut != -1)
                fileName = path.substring(cut + 1)
            return fileName
        }

        /**
         * IOExceptions are only printed, never rethrown; false tells the copy failed.
         */
        fun copy(context: Context, srcUri: Uri, dstFile: File): Boolean {
            try {
                // A null stream returns false. A missing source raises FileNotFoundException,
                // which the IOException handler below also turns into false.
                val inputStream = context.contentResolver.openInputStream(srcUri) ?: return false
                // Both streams are closed whether or not the copy completes.
                inputStream.use { FileOutputStream(dstFile).use { outputStream -> IOUtils.copy(inputStream, outputStream) } }
                return true
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }

    }
}
