/*
 * Sends each console message from the web page to the debug log with its line number, and reports
 * it as handled.
 */
package com.ellanex.app

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class CardWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d("PaySkyWeb", "${consoleMessage?.message()} (line ${consoleMessage?.lineNumber()})")
        return true
    }
}
