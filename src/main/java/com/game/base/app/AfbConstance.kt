package com.game.base.app

import com.jeremyliao.liveeventbus.LiveEventBus

object AfbConstance {

    /** Posts [value] on LiveEventBus under the name of [clazz]. */
    fun <T> post(clazz: Class<T>, value: T) = LiveEventBus.get(clazz.name, clazz).post(value)
}
