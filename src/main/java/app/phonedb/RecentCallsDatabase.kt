/*
 * Stores recent calls in a SQLite table with phone, timestamp, hidden flag, date, company, type
 * and type data, and lists the newest visible ones. updatePhoneRecord rewrites the classification
 * of every row for a number, and BwDatabase calls it when an entry is saved. Any schema version
 * change drops the table.
 */
package app.phonedb

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

class RecentCallsDatabase(context:Context): SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_VERSION = 4
        private const val DATABASE_NAME = "RecentCalls"
        const val TABLE_NAME = "RecentCalls"

        const val KEY_ID = "id"
        const val PHONE = "phone"
        const val TYPE = "type"
        const val TYPE_DATA = "type_data"
        const val DATE = "date"
        const val IS_HIDE = "is_hide"
        const val COMPANY = "company"
        const val TIMESTAMP = "timestamp"

    }

    /**
     * Timestamp and is_hide are integers, while type and type data are text, unlike the INTEGER
     * type column in BwDatabase.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE " + TABLE_NAME + "(" + KEY_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PHONE + " TEXT,"
                + TIMESTAMP + " INTEGER,"
                + IS_HIDE + " INTEGER,"
                + DATE + " TEXT,"
                + COMPANY + " TEXT,"
                + TYPE + " TEXT,"
                + TYPE_DATA + " TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db!!.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun updatePhoneRecord(phoneData: phoneClass):Int{
        val db = this.writableDatabase
        val values = ContentValues()
        // An empty company leaves the stored company untouched, while type and type data are
        // always overwritten.
        if (phoneData.company != "") {
            values.put(COMPANY, phoneData.company)
        }
        values.put(TYPE, phoneData.type)
        values.put(TYPE_DATA, phoneData.typeData)

        val selection = "$PHONE=?"
        val selectionArgs = arrayOf(phoneData.phone)
        // Returns the count of updated rows, which is 0 when no row has that exact phone string;
        // nothing is inserted.
        return db.update(TABLE_NAME, values,selection,selectionArgs)
    }


    //region DatabaseOperations

    fun queryRecentCalls(): MutableList<phoneClass>{
        val phoneDBList:MutableList<phoneClass> = ArrayList()
        // Only rows whose is_hide is 0 are returned, newest id first and capped at 200; rows with
        // a NULL is_hide are excluded too.
        val selectQuery =
            "SELECT  * FROM " + TABLE_NAME +
                    " WHERE "+ IS_HIDE +" = 0" +
                    " ORDER BY " + KEY_ID +" DESC LIMIT 200"
        val db = this.readableDatabase
        val cursor: Cursor
        cursor = try {
            db.rawQuery(selectQuery, null)
        } catch (e: SQLiteException) {
            // A failed query returns an empty list.
            return ArrayList()
        }

        if (cursor.moveToFirst()) {
            do {
                cursor.getInt(cursor.getColumnIndex(KEY_ID))
                // A NULL company becomes an empty string, and the INTEGER timestamp is read back
                // in its text form.
                val phoneDB = phoneClass(
                    cursor.getString(cursor.getColumnIndex(PHONE)),
                    cursor.getString(cursor.getColumnIndex(DATE)),
                    (cursor.getString(cursor.getColumnIndex(COMPANY))) ?: "",
                    cursor.getString(cursor.getColumnIndex(TYPE)),
                    cursor.getString(cursor.getColumnIndex(TYPE_DATA)),
                    cursor.getString(cursor.getColumnIndex(TIMESTAMP))
                )
                phoneDBList.add(phoneDB)

            } while (cursor.moveToNext())
        }
        cursor.close()
        return phoneDBList
    }

    //endregion DatabaseOperations

}
