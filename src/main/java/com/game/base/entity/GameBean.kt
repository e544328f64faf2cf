package com.game.base.entity

/** An element of [GameSonHome]'s lists. */
class GameBean
