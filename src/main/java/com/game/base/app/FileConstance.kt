package com.game.base.app

import com.blankj.utilcode.util.Utils
import java.io.File

object FileConstance {

    /** The folder of downloaded game APKs in the app's disk cache. */
    val directoryGame by lazy { File(Utils.getApp().cacheDir, "game") }

    fun deleteDiskCacheDirectoryGame(fileName: String) = File(directoryGame, fileName).delete()
}
