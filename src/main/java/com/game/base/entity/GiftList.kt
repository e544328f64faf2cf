/*
 * Holds one gift card's name, number, content, id and type.
 */
package com.game.base.entity

data class GiftList(
    val cardname: String,
    val card_no: String,
    val content: String,
    val id: String,
    val type: String
)
