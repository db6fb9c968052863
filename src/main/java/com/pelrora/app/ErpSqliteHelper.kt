/*
 * Keeps a local SQLite database for offline work: one table per name in STORES holding JSON
 * strings by id and company, a queue of pending mutations, and a key/value metadata table. put,
 * get, getAll and delete read and write the record tables. enqueue appends mutations, and
 * dequeueAll reads them oldest first as JSON objects carrying their queue_id. removeQueued deletes
 * the ids a caller passes back, so flushing runs dequeueAll, then processing, then removeQueued.
 * Every table is created in onCreate, so a table name passed to the record methods has to match
 * one made there.
 */
package com.pelrora.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Offline storage layer:
 *  - One generic KV table per module collection (see STORES) so we don't
 *    have to pre-declare a schema for every entity.
 *  - A pending_queue table for offline mutations waiting to flush.
 *  - A sync_meta table for key/value metadata.
 */
class ErpSqliteHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        const val DB_NAME = "erp_offline.db"
        const val DB_VERSION = 1

        /**
         * Each name becomes a table with id, company_id and data columns and a company_id index.
         * SQLiteOpenHelper runs onCreate only for a new database file and onUpgrade does nothing,
         * so a name added here gets its table only on a fresh database.
         */
        val STORES = listOf(
            "invoices", "invoice_lines", "quotations", "quotation_lines",
            "cashbook_entries", "inventory_movements", "pos_sales",
            "journal_entries", "payslips", "parties", "products",
            "employees", "users", "companies", "departments",
            "kpis", "tasks", "task_updates"
        )
    }

    /**
     * IF NOT EXISTS lets each statement run without error when the table or index is already
     * present.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT gives each queued mutation a rising queue_id, which dequeueAll uses for
        // ordering and removeQueued uses for deletion.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS pending_queue (
                queue_id  INTEGER PRIMARY KEY AUTOINCREMENT,
                module    TEXT NOT NULL,
                operation TEXT NOT NULL,
                record_id TEXT NOT NULL,
                timestamp TEXT NOT NULL,
                data      TEXT NOT NULL,
                queued_at TEXT NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS sync_meta (
                key   TEXT PRIMARY KEY,
                value TEXT
            )
            """.trimIndent()
        )
        for (store in STORES) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS "$store" (
                    id         TEXT PRIMARY KEY,
                    company_id TEXT,
                    data       TEXT NOT NULL
                )
                """.trimIndent()
            )
            // The table name is quoted in both the index name and the target, so each store gets
            // its own index.
            db.execSQL("CREATE INDEX IF NOT EXISTS \"idx_${store}_company\" ON \"$store\" (company_id)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No migrations.
    }

    /* ─────────── Generic record store ─────────── */

    fun put(table: String, id: String, companyId: String?, dataJson: String) {
        writableDatabase.use { db ->
            val cv = ContentValues().apply {
                put("id", id)
                // A null companyId is stored as an empty string, so such a row is returned only by
                // an unfiltered getAll and never by a company filter.
                put("company_id", companyId ?: "")
                put("data", dataJson)
            }
            // CONFLICT_REPLACE turns put into an upsert. Calling put("products", "p1", …) twice
            // leaves one row holding the later data.
            db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    fun getAll(table: String, companyId: String?): List<String> {
        val out = mutableListOf<String>()
        val db = readableDatabase
        // A null or empty companyId returns every row in the table; any other value returns only
        // rows whose company_id matches it exactly.
        val cursor = if (!companyId.isNullOrEmpty()) {
            db.query(table, arrayOf("data"), "company_id = ?", arrayOf(companyId), null, null, null)
        } else {
            db.query(table, arrayOf("data"), null, null, null, null, null)
        }
        // There is no ORDER BY, so the returned list has no guaranteed order.
        cursor.use { while (it.moveToNext()) out.add(it.getString(0)) }
        return out
    }

    fun get(table: String, id: String): String? {
        return readableDatabase.query(table, arrayOf("data"), "id = ?", arrayOf(id), null, null, null).use {
            // id is the primary key, so at most one row matches; the result is null when none
            // does.
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    fun delete(table: String, id: String) {
        writableDatabase.use { it.delete(table, "id = ?", arrayOf(id)) }
    }

    /* ─────────── Pending queue ─────────── */

    fun enqueue(module: String, operation: String, recordId: String,
                timestamp: String, dataJson: String, queuedAt: String): Long {
        return writableDatabase.use { db ->
            val cv = ContentValues().apply {
                put("module", module)
                put("operation", operation)
                put("record_id", recordId)
                put("timestamp", timestamp)
                put("data", dataJson)
                put("queued_at", queuedAt)
            }
            // insert returns the new queue_id, or -1 when the row could not be inserted.
            db.insert("pending_queue", null, cv)
        }
    }

    fun dequeueAll(): List<String> {
        val out = mutableListOf<String>()
        // Ascending queue_id returns mutations in the order they were queued.
        readableDatabase.query(
            "pending_queue", arrayOf("queue_id","module","operation","record_id","timestamp","data","queued_at"),
            null, null, null, null, "queue_id ASC"
        ).use { c ->
            while (c.moveToNext()) {
                // Return each queued item serialised as a JSON object
                val o = JSONObject().apply {
                    put("queue_id",  c.getLong(0))
                    put("module",    c.getString(1))
                    put("operation", c.getString(2))
                    put("record_id", c.getString(3))
                    put("timestamp", c.getString(4))
                    // The stored text is parsed back into a JSON value so it nests as an object or
                    // array rather than an escaped string. Text that is not valid JSON throws
                    // JSONException.
                    put("data",      JSONTokener(c.getString(5)).nextValue())
                    put("queued_at", c.getString(6))
                }
                out.add(o.toString())
            }
        }
        return out
    }

    fun removeQueued(ids: List<Long>) {
        // An empty list returns early, because the statement would otherwise end in "IN ()", which
        // SQLite rejects.
        if (ids.isEmpty()) return
        writableDatabase.use { db ->
            val placeholders = ids.joinToString(",") { "?" }
            db.execSQL("DELETE FROM pending_queue WHERE queue_id IN ($placeholders)",
                ids.map { it.toString() }.toTypedArray())
        }
    }

    /* ─────────── Meta ─────────── */

    fun getMeta(key: String): String? {
        return readableDatabase.query("sync_meta", arrayOf("value"), "key = ?", arrayOf(key), null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    fun setMeta(key: String, value: String) {
        writableDatabase.use { db ->
            val cv = ContentValues().apply { put("key", key); put("value", value) }
            // key is the primary key, so replacing on conflict makes setMeta overwrite any earlier
            // value for that key.
            db.insertWithOnConflict("sync_meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
