/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.ellanex.app

private object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
