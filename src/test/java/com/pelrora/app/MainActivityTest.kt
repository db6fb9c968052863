/*
 * Checks MainActivity's startup and teardown: setup() must load the bundled index.html with
 * JavaScript and DOM storage on and the ErpBridge interface registered, and destroy must shut down
 * the speech engine.
 */
package com.pelrora.app

import android.speech.tts.TextToSpeech
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsThePageWithTheBridgeAndDestroyReleasesSpeech() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webview)!!
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        val bridge = shadowOf(webView).getJavascriptInterface("ErpBridge") as ErpBridge

        // speak is called first so that a TextToSpeech instance exists for destroy to shut down.
        bridge.speak("hello", 1.0f)
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        controller.destroy()
        assertTrue(shadowOf(tts).isShutdown)
    }
}
