package com.game.base.db

/** A change to a [GameDownload] row, posted to the app's screens. */
data class Download(val action: Action, val download: GameDownload) {
    enum class Action { ACTION_INSERT, ACTION_UPDATE, ACTION_DELETE }
}
