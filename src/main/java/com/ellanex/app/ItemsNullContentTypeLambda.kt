/*
 * Content-type function that yields null for every item, whatever its value.
 */
package com.ellanex.app

object ItemsNullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
