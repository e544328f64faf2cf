/*
 * Sets up the util library with this application, then HttpDownload's stored downloads, each time
 * the application is created.
 */
package com.game.base.app

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.game.base.jetpack.HttpDownload

class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        HttpDownload.instance.initDownloads()
    }
}
