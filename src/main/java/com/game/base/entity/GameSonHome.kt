/*
 * Holds a game home page: banner games and the game list.
 */
package com.game.base.entity

data class GameSonHome (
    //广告列表
    var banner: MutableList<GameBean> = arrayListOf(),
    //游戏列表
    var list: MutableList<GameBean> = arrayListOf()
)
