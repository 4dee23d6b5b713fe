/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.petrolheadtalk.ui.drive.components

object NullMemberItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
