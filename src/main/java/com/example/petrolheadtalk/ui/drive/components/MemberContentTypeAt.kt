/*
 * Maps a list index to the content type computed for that item; an out-of-range index throws.
 */
package com.example.petrolheadtalk.ui.drive.components

class MemberContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
