/*
 * Keeps GameDownload records in the SQLite table game_download of game.db, one row per gameId.
 * insert, update and delete turn a record into ContentValues through values, and update and delete
 * match on gameId. loadAll and selectByGameId both read through query, which builds each
 * GameDownload from the cursor's columns by position. Because of that, the column order in the
 * CREATE statement has to match the order of the constructor arguments in query.
 */
package com.game.base.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The game_download table, one row per gameId, on the app's SQLite database. */
class GameDownloadDao(context: Context) : SQLiteOpenHelper(context, "game.db", null, 1) {

    /**
     * Runs the first time game.db is opened. With gameId as PRIMARY KEY, inserting a gameId that
     * is already stored makes insert return -1 instead of adding a second row.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE game_download (gameId TEXT PRIMARY KEY, gameName TEXT, gameIcon TEXT, " +
            "fileName TEXT, downPath TEXT, localPath TEXT, downStatus INTEGER)"
    )

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insert(download: GameDownload) =
        writableDatabase.insert("game_download", null, values(download))

    fun update(download: GameDownload) =
        writableDatabase.update("game_download", values(download), "gameId = ?", arrayOf(download.gameId))

    fun delete(download: GameDownload) =
        writableDatabase.delete("game_download", "gameId = ?", arrayOf(download.gameId))

    fun loadAll() = query(null, null)

    /**
     * Returns null when no row has this gameId; the primary key allows at most one match.
     */
    fun selectByGameId(gameId: String) = query("gameId = ?", arrayOf(gameId)).firstOrNull()

    private fun query(selection: String?, args: Array<String>?) =
        readableDatabase.query("game_download", null, selection, args, null, null, null).use {
            // The sequence ends at the first null, which is when moveToNext runs out of rows.
            // toList must run inside use, before the cursor is closed.
            generateSequence {
                if (!it.moveToNext()) null else GameDownload(
                    it.getString(0), it.getString(1), it.getString(2), it.getString(3),
                    it.getString(4), it.getString(5), it.getInt(6)
                )
            }.toList()
        }

    private fun values(download: GameDownload) = with(download) {
        ContentValues().apply {
            put("gameId", gameId)
            put("gameName", gameName)
            put("gameIcon", gameIcon)
            put("fileName", fileName)
            put("downPath", downPath)
            put("localPath", localPath)
            put("downStatus", downStatus)
        }
    }
}
