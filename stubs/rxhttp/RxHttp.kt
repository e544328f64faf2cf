/*
 * Stand-in for RxHttp, which no registry here serves, with only what HttpDownload calls: a GET with
 * HttpURLConnection on Dispatchers.IO that writes the body to a file.
 */
package rxhttp

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RxHttp private constructor(val url: String) {

    companion object {
        fun get(url: String) = RxHttp(url)
    }
}

/**
 * Downloads to [destPath], resuming an existing file when [append]; [progress] gets the bytes held
 * on the main thread, where a cancellation stops the call. It returns [destPath].
 */
fun RxHttp.toDownload(destPath: String, append: Boolean, progress: (Long) -> Unit): suspend () -> String = {
    withContext(Dispatchers.IO) {
        val file = File(destPath)
        val connection = URL(url).openConnection() as HttpURLConnection
        if (append && file.exists()) connection.setRequestProperty("Range", "bytes=${file.length()}-")
        val code = connection.responseCode
        if (code >= 400) throw IOException("HTTP $code")
        var length = if (code == 206) file.length() else 0L
        connection.inputStream.use { input ->
            FileOutputStream(file, code == 206).use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    length += read
                    withContext(Dispatchers.Main) { progress(length) }
                }
            }
        }
        destPath
    }
}

/**
 * Runs the call and hands its value to [onSuccess]; any failure, a cancellation too, is returned.
 */
suspend fun <T> (suspend () -> T).awaitResult(onSuccess: (T) -> Unit) =
    runCatching { this() }.onSuccess(onSuccess)
