/*
 * Tests HttpDownload under Robolectric against a local HttpServer that serves the bytes of
 * target/resources.ap_. The test reads HttpDownload's own GameDownloadDao to check the rows it
 * writes. until runs the main looper while it polls, so progress and result callbacks posted to
 * Main get to run. A request for /slow.apk stops after 9000 bytes until gate is released, which
 * lets a test catch a download while it is still running.
 */
package com.game.base

import android.widget.TextView
import com.blankj.utilcode.util.EncryptUtils
import com.game.base.app.BaseApplication
import com.game.base.app.FileConstance
import com.game.base.db.*
import com.game.base.db.Download.Action.*
import com.game.base.jetpack.HttpDownload
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.*
import java.util.concurrent.*
import kotlinx.coroutines.Job
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class HttpDownloadTest {

    private val http = HttpDownload.instance
    // The dao is reached by reflection on HttpDownload's private getter, so assertions see the
    // same database instance the downloader uses.
    private val dao = HttpDownload::class.java.getDeclaredMethod("getMGameDownloadDao")
        .apply { isAccessible = true }.invoke(http) as GameDownloadDao
    // Must be longer than 9000 bytes, because /slow.apk writes its first 9000 bytes before
    // waiting.
    private val apk = File("target/resources.ap_").readBytes()
    private val gate = CountDownLatch(1)
    // Records the Range start of the latest request, or 0 when there was none. It is written on
    // server threads and read by the test thread.
    @Volatile private var rangeFrom = -1

    /** Serves [apk]; /404.apk answers 404, /slow.apk waits at [gate] midway. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A cached pool keeps one request blocked at gate from holding up the others, for example
        // two slow downloads at once.
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Parses "bytes=N-" by cutting off the 6-character prefix and the trailing dash, so
            // "bytes=9000-" gives 9000.
            var from = exchange.requestHeaders.getFirst("Range")?.run { substring(6, length - 1).toInt() } ?: 0
            rangeFrom = from
            if (path == "/404.apk") exchange.sendResponseHeaders(404, -1)
            else exchange.responseBody.use {
                // A resumed request gets 206 and only the remaining apk.size - from bytes.
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, (apk.size - from).toLong())
                // Only a fresh request waits midway; a ranged resume streams the rest at once.
                if (path == "/slow.apk" && from == 0) {
                    it.write(apk, 0, 9000)
                    it.flush()
                    gate.await()
                    from = 9000
                }
                it.write(apk, from, apk.size - from)
            }
            exchange.close()
        }
        start()
    }
    private val url = "http://${server.address.hostString}:${server.address.port}"

    private fun status(gameId: String) = dao.selectByGameId(gameId)?.downStatus

    // Polls up to 500 times at 10 ms each, about 5 seconds, and fails the test if check never
    // returns true.
    private fun until(check: () -> Boolean) {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(10)
        }
        fail()
    }

    // A null text means no toast appeared. reset makes the next call see only toasts shown after
    // this one.
    private fun assertToast(text: String?) {
        ShadowLooper.idleMainLooper()
        val toast = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)
        assertEquals(text, toast?.text?.toString())
        ShadowToast.reset()
    }

    // Adds a row whose file, named after gameId, lies in directoryGame; a null bytes leaves the
    // file absent.
    private fun row(gameId: String, status: Int, bytes: ByteArray?) {
        val file = File(FileConstance.directoryGame, gameId)
        dao.insert(GameDownload(gameId, fileName = gameId, localPath = file.path, downStatus = status))
        bytes?.let { file.writeBytes(it) }
    }

    @Test
    fun startUpReconcilesRowsAndFiles() {
        row("paused", 0, apk)
        row("missing", 0, null)
        row("installed", 2, apk)
        row("removed", 4, byteArrayOf(1))
        val stray = File(FileConstance.directoryGame, "stray").apply { writeBytes(apk) }
        (RuntimeEnvironment.getApplication() as BaseApplication).onCreate()
        assertEquals(listOf(1, null, 4, 2), listOf("paused", "missing", "installed", "removed").map(::status))
        assertFalse(stray.exists())
    }

    @Test
    fun startThenDeleteAnnouncesEachChange() {
        val events = mutableListOf<Pair<Download.Action, Int>>()
        var last: Download? = null
        LiveEventBus.get(Download::class.java.name, Download::class.java)
            .observeForever { events += it.action to it.download.downStatus; last = it }
        http.startDownloads("7", "", "", "$url/game.apk")
        // The same game is started twice; only the first two and last two events are checked.
        http.startDownloads("7", "", "", "$url/game.apk")
        until { status("7") == 2 }
        val download = dao.selectByGameId("7")!!
        // The file is named after the MD5 hex of gameId plus the URL's file name, followed by
        // .apk.
        val file = File(FileConstance.directoryGame, EncryptUtils.encryptMD5ToString("7game.apk") + ".apk")
        assertArrayEquals(apk, file.readBytes())
        assertFalse("7" in http.mJobMap)
        http.delete(download)
        assertNull(status("7"))
        assertFalse(file.exists())
        assertEquals(listOf(ACTION_INSERT to 0, ACTION_UPDATE to 0), events.take(2))
        assertEquals(listOf(ACTION_UPDATE to 2, ACTION_DELETE to 2), events.takeLast(2))
        // The delete event carries the same object that was passed to delete.
        assertSame(download, last!!.download)

        http.startDownloads("8", "", "", "game.apk")
        assertToast("下载地址错误！")
        // A URL with a query string still downloads.
        http.startDownloads("q", "", "", "$url/dl?id=7")
        until { status("q") == 2 }
        // Five placeholder jobs fill mJobMap up to the limit of five.
        repeat(5) { http.mJobMap["$it"] = Job() }
        http.startDownloads("8", "", "", "$url/game.apk")
        assertToast("最多同时支持下载5款游戏，请等待下载完成！")
        assertNull(status("8"))
        // HttpDownload is a shared instance, so the placeholder jobs must not remain.
        http.mJobMap.clear()
    }

    @Test
    fun failedDownloadIsRecordedAndShown() {
        http.startDownloads("404", "", "", "$url/404.apk")
        until { status("404") == 3 }
        assertToast("HTTP 404")
    }

    @Test
    fun pauseThenResumeThePartialFile() {
        http.startDownloads("p", "", "", "$url/slow.apk")
        val file = File(dao.selectByGameId("p")!!.localPath)
        // Once bytes reach the disk, the server is waiting at gate.
        until { file.length() > 0 }
        http.stopDownloads("p")
        // Releases the server thread that is still holding the cancelled request.
        gate.countDown()
        until { status("p") == 1 }
        // A pause shows no toast, even though the stopped call ends in failure.
        assertToast(null)
        assertFalse("p" in http.mJobMap)
        val partial = file.length().toInt()
        // The URL here answers 404, yet the download completes. This shows the resume requests
        // slow.apk again with a Range header that starts at the partial length.
        http.startDownloads("p", "", "", "$url/404.apk")
        assertEquals(-1, status("p"))
        until { status("p") == 2 }
        assertEquals(partial, rangeFrom)
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun closeDownloadsPausesEveryRunningRow() {
        http.startDownloads("a", "", "", "$url/slow.apk")
        http.startDownloads("b", "", "", "$url/slow.apk")
        until { listOf("a", "b").all { File(dao.selectByGameId(it)!!.localPath).length() > 0 } }
        // closeDownloads clears mJobMap at once, and both rows end up paused with status 1.
        http.closeDownloads()
        assertTrue(http.mJobMap.isEmpty())
        gate.countDown()
        until { status("a") == 1 && status("b") == 1 }
    }
}
