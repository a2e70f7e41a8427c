package ai.cyrelio.analytics.data

import ai.cyrelio.analytics.taskqueue.AsyncTask
import ai.cyrelio.analytics.taskqueue.SecondQueue
import ai.cyrelio.analytics.taskqueue.withResult
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The SDK's persistent store: its values in SharedPreferences and the events waiting for upload in
 * one SQLite table. Every read and write runs on SecondQueue; reads come back as AsyncTasks.
 */
class DataHub private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val db: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(context, DATABASE, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
    }

    // The stored CyreLio ID, "" when none
    val storedCyreLioId: AsyncTask<String>
        get() = SecondQueue.withResult { prefs.getString(KEY_DT_ID, null) ?: "" }

    // Whether a first session has been tracked
    val firstTime: AsyncTask<Boolean>
        get() = SecondQueue.withResult { prefs.getBoolean(KEY_FIRST_TIME, false) }

    fun storeCyreLioId(id: String) = write { putString(KEY_DT_ID, id) }

    fun saveAcid(acid: String) = write { putString(KEY_ACID, acid) }

    fun getAcid(): AsyncTask<String> = SecondQueue.withResult { prefs.getString(KEY_ACID, null) ?: "" }

    fun setFirstTime(firstTime: Boolean) = write { putBoolean(KEY_FIRST_TIME, firstTime) }

    fun setServerTime(serverTime: Long) = write { putLong(KEY_SERVER_TIME, serverTime) }

    fun getServerTime(): AsyncTask<Long> = SecondQueue.withResult { prefs.getLong(KEY_SERVER_TIME, 0L) }

    fun setElapsedBase(elapsedBase: Long) = write { putLong(KEY_ELAPSED_BASE, elapsedBase) }

    fun getElapsedBase(): AsyncTask<Long> = SecondQueue.withResult { prefs.getLong(KEY_ELAPSED_BASE, 0L) }

    // The number of stored events not yet sent
    fun getEventCount(): AsyncTask<Int> = SecondQueue.withResult { DatabaseUtils.queryNumEntries(db, TABLE).toInt() }

    // The new event's row id, -1 when it could not be stored
    fun insertEvent(data: String): AsyncTask<Long> =
        SecondQueue.withResult { db.insert(TABLE, null, ContentValues().apply { put("data", data) }) }

    // The stored events as (row id, event) in the order they were stored
    fun readEvents(): AsyncTask<List<Pair<Long, String>>> = SecondQueue.withResult {
        db.query(TABLE, arrayOf("_id", "data"), null, null, null, null, "_id").use { cursor ->
            List(cursor.count) {
                cursor.moveToNext()
                cursor.getLong(0) to cursor.getString(1)
            }
        }
    }

    // Deletes the events stored up to and including the given row id
    fun deleteEvents(lastId: Long) = SecondQueue.execute {
        db.delete(TABLE, "_id <= ?", arrayOf(lastId.toString()))
    }

    private fun write(edit: SharedPreferences.Editor.() -> Unit) = SecondQueue.execute {
        prefs.edit().apply(edit).apply()
    }

    companion object {
        private const val PREFS = "cyrelio_data"
        private const val DATABASE = "cyrelio_events.db"
        private const val TABLE = "events"
        private const val KEY_DT_ID = "dt_id"
        private const val KEY_ACID = "acid"
        private const val KEY_FIRST_TIME = "first_time"
        private const val KEY_SERVER_TIME = "server_time"
        private const val KEY_ELAPSED_BASE = "elapsed_base"

        // The one made by getInstance(context), null before it
        @Volatile
        @JvmField
        var instance: DataHub? = null

        @Synchronized
        fun getInstance(context: Context): DataHub {
            return instance ?: DataHub(context.applicationContext).also { instance = it }
        }

        fun getInstance(): DataHub? = instance
    }
}
