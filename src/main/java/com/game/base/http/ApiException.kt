package com.game.base.http

/** A failure of the app's own, carrying [code]. */
class ApiException(val code: Int) : Exception()

/** The code [throwable] carries, -1 when it is no [ApiException]. */
fun getCode(throwable: Throwable) = (throwable as? ApiException)?.code ?: -1

/** The text shown to the user for this failure. */
fun Throwable.getMsg() = message ?: "未知错误"
