/*
 * Gives every item a null key, whatever the item is.
 */
package com.zalveria.app.ui

internal object DietItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
