package com.game.base.db

/**
 * One game download. downStatus: -1 restarting, 0 downloading, 1 paused, 2 downloaded, 3 failed,
 * 4 installed.
 */
data class GameDownload(
    var gameId: String = "",
    var gameName: String = "",
    var gameIcon: String = "",
    var fileName: String = "",
    var downPath: String = "",
    var localPath: String = "",
    var downStatus: Int = 0
)
