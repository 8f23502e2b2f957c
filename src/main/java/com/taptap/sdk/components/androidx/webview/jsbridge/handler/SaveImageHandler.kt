/*
 * Bridge handler that saves a base64 image from the page. A MainScope coroutine asks the injected
 * permission requester, decodes and writes the file on the IO dispatcher, and answers on the main
 * thread.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.util.Base64
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * {"image": "<base64, or a data: URL>"}: once the requester grants WRITE_EXTERNAL_STORAGE, the
 * image is written to the shared Pictures folder and its path answered.
 */
class SaveImageHandler(name: String, activity: Activity) : JSBridgeHandler(name, activity) {

    private val scope = MainScope()
    /**
     * Null until the host sets it; a save attempted before then is answered as permission denied.
     */
    private var permissionRequester: (suspend (String) -> Boolean)? = null

    fun setPermissionRequester(requester: suspend (String) -> Boolean) {
        permissionRequester = requester
    }

    override fun handle(data: String?, respond: (String) -> Unit) {
        val image = data(data).optString("image")
        scope.launch {
            val requester = permissionRequester
            if (requester == null || !requester(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                respond(result(false, "permission denied"))
                return@launch
            }
            val saved = runCatching {
                withContext(Dispatchers.IO) {
                    // substringAfter keeps the whole string when there is no comma, so both plain
                    // base64 and a data: URL work. Bad base64 throws, and the caller gets a
                    // failure answer.
                    val bytes = Base64.decode(image.substringAfter(','), Base64.DEFAULT)
                    // An empty image decodes to zero bytes and is refused here, so no empty file
                    // is written.
                    require(bytes.isNotEmpty()) { "image missing" }
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    dir.mkdirs()
                    File(dir, "leaderboard_${System.currentTimeMillis()}.png").apply { writeBytes(bytes) }
                }
            }
            respond(
                saved.fold({ result(true, it.absolutePath) }, { result(false, it.message) })
            )
        }
    }

    /** Stops any save still running; later calls do nothing. */
    fun cleanup() {
        scope.cancel()
    }
}
