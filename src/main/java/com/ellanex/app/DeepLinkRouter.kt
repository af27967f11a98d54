package com.ellanex.app

import android.net.Uri

/**
 * Holds a single pending deep-link URI until it is consumed.
 *
 * Single-slot: setting a new URI replaces any previous one.
 */
object DeepLinkRouter {
    /**
     * Volatile so a URI set on one thread is seen by reads on another.
     */
    @Volatile
    var pendingUri: Uri? = null

    /**
     * Passing null clears the pending URI.
     */
    fun set(uri: Uri?) {
        pendingUri = uri
    }
}
