/*
 * Pairs a piece of publish text with a boolean flag.
 */
package com.renvozo.mtcommunity.publish

class PublishText(val content: String, val isFlagged: Boolean)
