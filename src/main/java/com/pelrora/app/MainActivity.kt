/*
 * Starts the ERP page: turns on JavaScript and DOM storage in the layout's WebView, builds the
 * bridge over a SQLite helper, registers it, then loads the bundled index.html; on destroy the
 * bridge is shut down.
 */
package com.pelrora.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Hosts the ERP web app in a WebView and hands the page its native bridge.
 */
class MainActivity : Activity() {

    private lateinit var bridge: ErpBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        val db = ErpSqliteHelper(this)
        bridge = ErpBridge(db, this, webView)
        // The page and the tests both reach the bridge by this name, so it must not change on one
        // side only.
        webView.addJavascriptInterface(bridge, "ErpBridge")
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onDestroy() {
        bridge.shutdown()
        super.onDestroy()
    }
}
