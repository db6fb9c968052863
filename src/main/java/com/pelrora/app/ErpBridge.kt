/*
 * Exposes native storage, an offline queue, Downloads saving, link opening and text-to-speech to a
 * WebView page through JavaScript interface methods. Records pass as JSON text: write methods pull
 * the id and company_id out of each record before handing the full text to ErpSqliteHelper, and
 * read methods wrap stored rows back into JSON arrays. A successful saveFile records the new
 * file's Uri and MIME type, and openFile later reuses them. Text-to-speech starts lazily on the UI
 * thread: text that arrives before the engine is ready is held until its init callback runs, and
 * both finished and failed utterances notify the page through window.__erpTtsDone.
 */
package com.pelrora.app

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * JavaScript bridge giving the web page native SQLite storage, an offline queue,
 * file saving/opening and text-to-speech.
 *
 * Records and lists cross the bridge as JSON strings.
 */
class ErpBridge(
    private val db: ErpSqliteHelper,
    private val activity: Activity,
    private val webView: WebView
) {
    // ---- Table / record operations ----------------------------------------

    @JavascriptInterface
    fun bulkPut(table: String, recordsJson: String) {
        // Each record in the array is stored separately. The id falls back to queue_id and then to
        // an empty string, and company_id is turned into text, so a numeric 7 is stored as "7".
        val arr = JSONArray(recordsJson)
        for (i in 0 until arr.length()) {
            val rec = arr.getJSONObject(i)
            val id = rec.optString("id", rec.optString("queue_id", ""))
            val company = if (rec.has("company_id")) rec.get("company_id").toString() else ""
            db.put(table, id, company, rec.toString())
        }
    }

    @JavascriptInterface
    fun getAll(table: String, companyId: String?): String {
        // Every stored row must be JSON object text, because each one is parsed again before being
        // added to the returned array.
        val rows = db.getAll(table, companyId)
        val arr = JSONArray()
        for (r in rows) arr.put(JSONObject(r))
        return arr.toString()
    }

    @JavascriptInterface
    fun get(table: String, id: String): String {
        // Returns the literal text "null" for a missing row, so the page's JSON parsing gives
        // null.
        return db.get(table, id) ?: "null"
    }

    @JavascriptInterface
    fun put(table: String, recordJson: String): String {
        // The record text is stored exactly as received. The returned id is empty when the record
        // has no id field.
        val rec = JSONObject(recordJson)
        val id = rec.optString("id", "")
        val company = if (rec.has("company_id")) rec.get("company_id").toString() else ""
        db.put(table, id, company, recordJson)
        return id
    }

    @JavascriptInterface
    fun delete(table: String, id: String) {
        db.delete(table, id)
    }

    // ---- Offline queue ----------------------------------------------------

    @JavascriptInterface
    fun enqueue(entryJson: String): String {
        // module, operation, timestamp and queued_at are required, and data must be an object, so
        // a missing field throws a JSONException. record_id defaults to an empty string.
        val e = JSONObject(entryJson)
        val qid = db.enqueue(
            e.getString("module"),
            e.getString("operation"),
            e.optString("record_id", ""),
            e.getString("timestamp"),
            e.getJSONObject("data").toString(),
            e.getString("queued_at")
        )
        // The queue id is a Long and is sent back to the page as text.
        return qid.toString()
    }

    @JavascriptInterface
    fun dequeueAll(): String {
        // Rows come back from dequeueAll in whatever order it returns them, each parsed as a JSON
        // object.
        val rows = db.dequeueAll()
        val arr = JSONArray()
        for (r in rows) arr.put(JSONObject(r))
        return arr.toString()
    }

    @JavascriptInterface
    fun removeQueued(idsJson: String) {
        val arr = JSONArray(idsJson)
        // The page passes a JSON array of the numeric queue ids that enqueue returned.
        val ids = (0 until arr.length()).map { arr.getLong(it) }
        db.removeQueued(ids)
    }

    // ---- App metadata -----------------------------------------------------

    @JavascriptInterface
    fun getMeta(key: String): String {
        // Like get, a missing key becomes the text "null".
        return db.getMeta(key) ?: "null"
    }

    @JavascriptInterface
    fun setMeta(key: String, value: String) {
        db.setMeta(key, value)
    }

    @JavascriptInterface
    fun getDbPath(): String = db.readableDatabase.path ?: ""

    // ---- System file save / open ------------------------------------------

    private var lastUri: Uri? = null
    /**
     * lastUri and lastMime are set only after a successful save, and openFile reads them. Until
     * then openFile does nothing.
     */
    private var lastMime: String = "application/pdf"

    /** Save a file to the device Downloads folder. Returns true on success. */
    @JavascriptInterface
    fun saveFile(name: String, mime: String, b64: String): Boolean {
        // MediaStore.Downloads and RELATIVE_PATH need Android 10 (API 29), so older devices get
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // Characters not allowed in file names become underscores, e.g. "q1/report:v2.pdf"
            // becomes "q1_report_v2.pdf".
            val safeName = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            val resolver = activity.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, safeName)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // IS_PENDING set to 1 keeps the entry hidden from other apps while the bytes are
                // written. It is cleared to 0 once the write finishes.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = resolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
            ) ?: return false
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            lastUri = uri
            lastMime = mime
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Open the most recently saved file in a viewer app. */
    @JavascriptInterface
    fun openFile(name: String, mime: String) {
        // Only the most recently saved file is opened, and name serves only as the chooser title.
        val uri = lastUri ?: return
        // Starting activities runs on the UI thread, because JavaScript interface calls arrive on
        // a background thread.
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime.ifEmpty { lastMime })
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                activity.startActivity(Intent.createChooser(intent, name))
            } catch (e: Exception) {
                // no viewer installed — file is still saved in Downloads
            }
        }
    }

    /** Open an http(s) / mailto / tel link in the user's chosen external app. */
    @JavascriptInterface
    fun openExternal(url: String) {
        val uri = Uri.parse(url)
        val allowed = listOf("http", "https", "mailto", "tel")
        // A relative URL has a null scheme, and the comparison is case-sensitive, so only these
        // four exact lowercase schemes pass.
        if (uri.scheme !in allowed) return
        activity.runOnUiThread {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                // no app can handle this link — safely ignored
            }
        }
    }

    // ---- Text-to-speech ---------------------------------------------------

    private var tts: TextToSpeech? = null
    /**
     * ttsReady and ttsFailed come from the engine's init status. pendingText and pendingRate hold
     * one request made before the engine is ready.
     */
    private var ttsReady = false
    private var ttsFailed = false
    private var pendingText: String? = null
    private var pendingRate: Float = 1.0f

    /** Notify the page that speaking has finished (or failed). */
    private fun tellPage() {
        activity.runOnUiThread {
            // The call checks that the page defines __erpTtsDone before invoking it.
            webView.evaluateJavascript("window.__erpTtsDone && window.__erpTtsDone()", null)
        }
    }

    private fun ensureTts() {
        if (tts != null) return
        // Init finishes asynchronously, and the status arrives in this callback.
        tts = TextToSpeech(activity.applicationContext) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) {
                tts?.let {
                    // UK English is chosen only when the engine reports it available. Otherwise
                    // the engine's default language stays.
                    if (it.isLanguageAvailable(Locale.UK) >= TextToSpeech.LANG_AVAILABLE) {
                        it.language = Locale.UK
                    }
                    it.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}
                        // Both completion and error notify the page, so it is told once the
                        // utterance stops either way.
                        override fun onDone(utteranceId: String?) { tellPage() }
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) { tellPage() }
                    })
                }
                // Held text is spoken with its stored rate, then cleared so it is not spoken
                // twice.
                pendingText?.let { speakNow(it, pendingRate) }
                pendingText = null
            } else {
                // On a failed start the page is still notified, so it does not wait forever for a
                // finish signal, and the next speak call releases this engine and starts a fresh one.
                ttsFailed = true
                pendingText = null
                tellPage()
            }
        }
    }

    private fun speakNow(text: String, rate: Float) {
        tts?.setSpeechRate(rate)
        // QUEUE_FLUSH cuts off current speech. The utterance id is what lets the progress listener
        // fire.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "erp")
    }

    /** Speak text, starting the engine first if needed — called from the web app. */
    @JavascriptInterface
    fun speak(text: String, rate: Float) {
        activity.runOnUiThread {
            // An engine whose start failed is released here, so the branch below builds a new one.
            if (ttsFailed) shutdown()
            if (tts == null) {
                // With no engine, the text is held and the engine is started. While the engine is
                // still starting, a newer request replaces the held one, so only the latest text
                // is spoken.
                pendingText = text
                pendingRate = rate
                ensureTts()
            } else if (ttsReady) {
                speakNow(text, rate)
            } else {
                pendingText = text
                pendingRate = rate
            }
        }
    }

    /** Stop any speech immediately and drop pending text. */
    @JavascriptInterface
    fun stopSpeaking() {
        activity.runOnUiThread {
            // Clearing the held text also stops speech that was queued before the engine became
            // ready.
            pendingText = null
            tts?.stop()
        }
    }

    /** Release the text-to-speech engine. */
    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        // Resetting ttsFailed lets the next speak call start a fresh engine.
        ttsFailed = false
    }
}
