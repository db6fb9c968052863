/*
 * Runs under Robolectric and checks results on shadow objects: started intents, content resolver
 * inserts and updates, the last TextToSpeech instance and the script last evaluated in the
 * WebView. The tests cover record storage with company filtering, the sync queue, metadata,
 * MediaStore downloads, external links and speech. Bridge results arrive as JSON strings, so the
 * tests parse them with org.json.
 */
package com.pelrora.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.ByteArrayOutputStream

/** Each job as the page calls it: through the bridge that MainActivity registers on its WebView. */
@RunWith(RobolectricTestRunner::class)
class ErpBridgeTest {

    private lateinit var activity: Activity
    private lateinit var webView: WebView
    private lateinit var bridge: ErpBridge

    @Before
    fun start() {
        // setup() runs onCreate, so the bridge taken from the shadow WebView is the one the
        // activity built.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webview)!!
        bridge = shadowOf(webView).getJavascriptInterface("ErpBridge") as ErpBridge
    }

    /**
     * Returns each object's id in array order, so list comparisons also check ordering.
     */
    private fun ids(json: String): List<String> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("id") }
    }

    @Test
    fun recordsArePutFilteredReplacedAndDeleted() {
        // Record a stores company_id as the number 1 and b as the string "2"; filtering by "1"
        // returns only a, and a null filter returns both.
        bridge.bulkPut("invoices", """[{"id":"a","company_id":1,"n":1},{"id":"b","company_id":"2","n":2}]""")
        assertEquals(listOf("a"), ids(bridge.getAll("invoices", "1")))
        assertEquals(setOf("a", "b"), ids(bridge.getAll("invoices", null)).toSet())
        // A missing id comes back as the text "null", not as a Kotlin null.
        assertEquals("null", bridge.get("invoices", "missing"))

        // put with an existing id replaces the record instead of adding one: n becomes 3, the
        // count stays 2, and an empty filter also returns every record.
        assertEquals("a", bridge.put("invoices", """{"id":"a","company_id":1,"n":3}"""))
        assertEquals(3, JSONObject(bridge.get("invoices", "a")).getInt("n"))
        assertEquals(2, JSONArray(bridge.getAll("invoices", "")).length())

        bridge.delete("invoices", "a")
        assertEquals("null", bridge.get("invoices", "a"))
        assertEquals(listOf("b"), ids(bridge.getAll("invoices", null)))
    }

    /**
     * Builds one queue entry whose fields end in n, with data as a nested object so the test can
     * check it comes back as an object.
     */
    private fun entry(n: Int) =
        """{"module":"invoices","operation":"put","record_id":"r$n","timestamp":"t$n","data":{"n":$n},"queued_at":"q$n"}"""

    @Test
    fun queueKeepsOrderNestsDataAndRemovesOnlyWhenAllIdsAreNumeric() {
        // enqueue returns the new queue id as a string; the test matches it against the numeric
        // queue_id in dequeueAll's output, which lists entries in insertion order.
        val first = bridge.enqueue(entry(1))
        val second = bridge.enqueue(entry(2))
        val all = JSONArray(bridge.dequeueAll())
        assertEquals(2, all.length())
        assertEquals(first, all.getJSONObject(0).getLong("queue_id").toString())
        assertEquals(1, all.getJSONObject(0).getJSONObject("data").getInt("n"))
        assertEquals(second, all.getJSONObject(1).getLong("queue_id").toString())

        // A non-numeric id makes removeQueued throw, and the next dequeueAll still sees both
        // entries, so nothing was removed; dequeueAll itself does not empty the queue.
        assertThrows(JSONException::class.java) { bridge.removeQueued("""[$first,"x"]""") }
        assertEquals(2, JSONArray(bridge.dequeueAll()).length())

        bridge.removeQueued("[$first]")
        val left = JSONArray(bridge.dequeueAll())
        assertEquals(1, left.length())
        assertEquals("r2", left.getJSONObject(0).getString("record_id"))
    }

    @Test
    fun metadataMissesAsNullAndKeepsTheLastValue() {
        // Unset keys read back as the text "null"; a second setMeta overwrites the first.
        assertEquals("null", bridge.getMeta("last_sync"))
        bridge.setMeta("last_sync", "1")
        bridge.setMeta("last_sync", "2")
        assertEquals("2", bridge.getMeta("last_sync"))
        assertTrue(bridge.getDbPath().endsWith("erp_offline.db"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun savedFileIsWrittenUnderACleanNameAndOpenedThroughAChooser() {
        // Before any save, openFile starts no activity.
        bridge.openFile("report", "application/pdf")
        assertNull(shadowOf(activity).nextStartedActivity)

        val resolver = shadowOf(activity.contentResolver)
        // The stream is registered at id 1 under the Downloads URI, where the test expects the
        // bridge's insert to land; the bytes written there are checked next.
        val uri = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1")
        val out = ByteArrayOutputStream()
        resolver.registerOutputStream(uri, out)
        val bytes = "%PDF-1".toByteArray()
        assertTrue(bridge.saveFile("a/b:c.pdf", "application/pdf", Base64.encodeToString(bytes, Base64.DEFAULT)))
        assertEquals("%PDF-1", out.toString())
        val values = resolver.insertStatements.single().contentValues
        // Slashes and colons in the name become underscores, and once the bytes are written the
        // row is updated to IS_PENDING 0.
        assertEquals("a_b_c.pdf", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))

        // Called with another name and an empty type, openFile is expected to open the saved
        // file's URI with its stored MIME type, wrapped in a chooser.
        bridge.openFile("report", "")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(uri, view.data)
        assertEquals("application/pdf", view.type)
    }

    @Test
    fun externalLinksOpenOnlyForWebMailAndPhoneSchemes() {
        // nextStartedActivity takes intents off the queue one at a time, so each check sees the
        // latest; the final null shows that neither the javascript: URL nor the schemeless text
        // started anything.
        bridge.openExternal("https://example.com/x")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        bridge.openExternal("mailto:a@example.com")
        assertEquals("mailto:a@example.com", shadowOf(activity).nextStartedActivity.dataString)
        bridge.openExternal("javascript:alert(1)")
        bridge.openExternal("no-scheme")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * The exact script the bridge evaluates in the WebView when speech finishes or the engine
     * fails to start.
     */
    private val ttsDone = "window.__erpTtsDone && window.__erpTtsDone()"

    @Test
    fun speechWaitsForTheEngineTellsThePageAndStops() {
        // The engine starts asynchronously: nothing is spoken until onInit reports SUCCESS, and
        // then the pending text is spoken.
        bridge.speak("hello", 1.0f)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("hello", tts.lastSpokenText)

        // Idling the main looper runs the posted completion callback, which evaluates the done
        // script.
        ShadowLooper.idleMainLooper()
        assertEquals(ttsDone, shadowOf(webView).lastEvaluatedJavascript)

        // A later speak uses the same ready engine, and stopSpeaking calls stop on it.
        bridge.speak("again", 1.0f)
        assertFalse(tts.isStopped)
        bridge.stopSpeaking()
        assertTrue(tts.isStopped)
    }

    @Test
    fun stopDropsPendingTextAndAFailedEngineTellsThePage() {
        // Stopping before init clears the pending text, so a later SUCCESS speaks nothing.
        bridge.speak("dropped", 1.0f)
        val first = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        bridge.stopSpeaking()
        first.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertNull(first.lastSpokenText)

        // After shutdown, speak creates a new engine; if its init fails, nothing is spoken, but
        // the page still gets the done script.
        bridge.shutdown()
        bridge.speak("lost", 1.0f)
        val second = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        second.onInitListener.onInit(TextToSpeech.ERROR)
        assertNull(second.lastSpokenText)
        assertEquals(ttsDone, shadowOf(webView).lastEvaluatedJavascript)
    }
}
