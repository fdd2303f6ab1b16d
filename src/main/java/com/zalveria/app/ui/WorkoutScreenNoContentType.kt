/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.zalveria.app.ui

private object WorkoutScreenNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
