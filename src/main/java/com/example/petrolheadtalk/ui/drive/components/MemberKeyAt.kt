/*
 * Maps a list index to the key function's result for that item.
 */
package com.example.petrolheadtalk.ui.drive.components

class MemberKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
