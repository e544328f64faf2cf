/*
 * Manages game APK downloads as coroutines, one per game id, and keeps each game's download row in
 * a GameDownloadDao. Every insert, update and delete of a row also posts a Download event.
 * startDownloads finds or creates the row, launches an RxHttp download on the main dispatcher and
 * registers its Job in mJobMap, which caps concurrent downloads at five; the coroutine then writes
 * progress, completion or failure back to the row. stopDownloads, closeDownloads and delete cancel
 * jobs with one shared CancellationException, whose cause code 2022 lets the coroutine tell a
 * pause from an error. initDownloads reconciles stored rows, files on disk and installed apps.
 */
package com.game.base.jetpack

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.game.base.app.AfbConstance
import com.game.base.app.FileConstance
import com.game.base.db.Download
import com.game.base.db.GameDownload
import com.game.base.db.GameDownloadDao
import com.game.base.http.ApiException
import com.game.base.http.getCode
import com.game.base.http.getMsg
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import rxhttp.RxHttp
import rxhttp.awaitResult
import rxhttp.toDownload

class HttpDownload {

    private val mGameDownloadDao by lazy { createGameDownloadDao() }

    /**
     * The directory is created with mkdirs on first access, so later listFiles and file paths
     * refer to an existing folder.
     */
    private val mDirectoryApk by lazy { createDirectoryApk() }

    /**
     * Holds at most one running Job per gameId and is only kept in memory, so after a restart it
     * is empty even for rows still marked as downloading.
     */
    internal val mJobMap: MutableMap<String, Job> = HashMap()

    /**
     * One instance is shared by every cancel; its ApiException(2022) cause is what the download
     * coroutine checks to record a pause (1) rather than a failure (3).
     */
    private val mCancellationException by lazy { createCancellationException() }

    private fun createGameDownloadDao() = GameDownloadDao(Utils.getApp())

    private fun createDirectoryApk() = FileConstance.directoryGame.apply { mkdirs() }

    private fun createCancellationException() =
        CancellationException().apply { initCause(ApiException(2022)) }

    private fun insertDownloads(download: GameDownload) {
        mGameDownloadDao.insert(download)
        AfbConstance.post(Download::class.java, Download(Download.Action.ACTION_INSERT, download))
    }

    internal fun updateDownloads(download: GameDownload) {
        mGameDownloadDao.update(download)
        AfbConstance.post(Download::class.java, Download(Download.Action.ACTION_UPDATE, download))
    }

    private fun deleteDownloads(download: GameDownload) {
        mGameDownloadDao.delete(download)
        AfbConstance.post(Download::class.java, Download(Download.Action.ACTION_DELETE, download))
    }

    /**
     * 初始下载管理器
     */
    fun initDownloads() {
        val downloadList = mGameDownloadDao.loadAll().toMutableList()
        // If listFiles returns null, the null-safe chain gives null, and the check below then
        // treats every row as missing its file and deletes it.
        val localList = mDirectoryApk.listFiles()?.map { it.name }?.toMutableList()
        //暂停已无下载任务的下载
        downloadList.filter { it.downStatus == 0 && mJobMap[it.gameId] == null }.forEach {
            it.downStatus = 1
            updateDownloads(it)
        }
        //删除文件已损坏的数据
        downloadList.forEach {
            if (localList?.firstOrNull { local ->
                    local == it.fileName
                } == null) {
                deleteDownloads(it)
            }
        }
        //删除已损坏的文件
        localList?.filterNot {
            downloadList.firstOrNull { download -> download.fileName == it } != null
        }?.forEach {
            FileConstance.deleteDiskCacheDirectoryGame(it)
        }
        //修正完成/打开的下载状态、删除的应用
        downloadList.filter { it.downStatus == 2 }
            .filter { AppUtils.isAppInstalled(AppUtils.getApkInfo(it.localPath)?.packageName) }
            .forEach {
                it.downStatus = 4
                updateDownloads(it)
            }
        downloadList.filter { it.downStatus == 4 }
            .filterNot { AppUtils.isAppInstalled(AppUtils.getApkInfo(it.localPath)?.packageName) }
            .forEach {
                it.downStatus = 2
                updateDownloads(it)
            }
    }

    /**
     * 开始下载
     * @param gameId String
     * @param downPath String
     */
    fun startDownloads(gameId: String, gameName: String, gameIcon: String, downPath: String) {

        // A second start for a game that already has a job is ignored silently.
        if (mJobMap[gameId] != null) return

        if (mJobMap.size == 5) {
            ToastUtils.showShort("最多同时支持下载5款游戏，请等待下载完成！")
            return
        }

        if (!RegexUtils.isURL(downPath)) {
            ToastUtils.showShort("下载地址错误！")
            return
        }
        var fileName: String
        try {
            // Example: gameId "7" and ".../game.apk" give MD5 of "7game.apk" plus ".apk". The
            // suffix starts at the last dot of the last path segment; with no dot it is empty.
            val fileNameEnd = downPath.substring(downPath.lastIndexOf("/") + 1, downPath.length)
            val fileSuffix = fileNameEnd.removePrefix(fileNameEnd.substringBeforeLast("."))
            fileName = EncryptUtils.encryptMD5ToString(gameId + fileNameEnd) + fileSuffix
        } catch (e: Exception) {
            ToastUtils.showShort("下载地址错误！")
            return
        }
        // Files go flat into the game directory, so the same gameId and URL file name always map
        // to the same path.
        val localPath = "${mDirectoryApk.path}/$fileName"

        // An existing row keeps its stored downPath and localPath; the ones worked out here only
        // reach a new row.
        var download = mGameDownloadDao.selectByGameId(gameId)
        if (download != null) {
            // Status -1 marks a restarted download until the first progress callback sets it to 0.
            download.downStatus = -1
            updateDownloads(download)
        }
        if (download == null) {
            download = GameDownload().apply {
                this.gameId = gameId
                this.gameName = gameName
                this.gameIcon = gameIcon
                this.fileName = fileName
                this.downPath = downPath
                this.localPath = localPath
            }
            insertDownloads(download)
        }
        val gameDownload = download
        // This scope is not tied to any lifecycle; the job can only be reached and cancelled
        // through mJobMap.
        val downloadJob = CoroutineScope(Dispatchers.Main).launch {
            val result = RxHttp.get(gameDownload.downPath)
                .toDownload(gameDownload.localPath, true) {
                    gameDownload.downStatus = 0
                    updateDownloads(gameDownload)
                }
                .awaitResult {
                    //更新数据库下载状态为完成
                    gameDownload.downStatus = 2
                    updateDownloads(gameDownload)
                    // Removing the entry on success frees one of the five slots and allows the
                    // same game to be started again.
                    mJobMap.remove(gameDownload.gameId)
                }
            val failure = result.exceptionOrNull()
            if (failure != null) {
                // The row is read again from the DAO; if delete() already removed it, nothing is
                // updated, no toast is shown and the map is not touched here.
                val storedDownload = mGameDownloadDao.selectByGameId(gameDownload.gameId)
                if (storedDownload != null) {
                    val isCancel = failure.cause?.run { getCode(this) == 2022 } ?: false
                    storedDownload.downStatus = if (isCancel) 1 else 3
                }
                storedDownload?.let {
                    updateDownloads(it)
                    mJobMap.remove(gameDownload.gameId)
                    // Cancellations end quietly; any other failure shows its message from getMsg.
                    if (failure is CancellationException) {
                        //下载关闭／暂停
                    } else {
                        ToastUtils.showShort(failure.getMsg())
                    }
                }
            }
        }
        mJobMap[gameId] = downloadJob
    }

    fun stopDownloads(gameId: String) {
        val job = mJobMap[gameId]
        // Cancelling with the shared exception makes the coroutine store status 1 for this game.
        job?.cancel(mCancellationException)
        // The entry is removed at once, so a new start is allowed before the cancelled coroutine
        // has finished.
        mJobMap.remove(gameId)
    }

    fun closeDownloads() {
        mJobMap.entries.forEach {
            it.value.cancel(mCancellationException)
        }
        mJobMap.clear()
    }

    fun delete(download: GameDownload) {
        // The job is cancelled before the row is deleted, so its failure handling finds no stored
        // row and writes nothing back.
        stopDownloads(download.gameId)
        deleteDownloads(download)
        FileConstance.deleteDiskCacheDirectoryGame(download.fileName)
    }

    companion object {

        private val INSTANCE = AtomicReference<HttpDownload>()

        val instance: HttpDownload
            get() {
                // If two threads race, the one that loses compareAndSet discards its own instance
                // and loops to return the winner's.
                while (true) {
                    val current = INSTANCE.get()
                    if (current != null) return current
                    val created = HttpDownload()
                    if (INSTANCE.compareAndSet(null, created)) return created
                }
            }
    }
}
