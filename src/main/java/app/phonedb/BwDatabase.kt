/*
 * Keeps a SQLite table of phone entries with a type, name and comment, and lists them by type.
 * Saving an entry also rewrites the classification of matching rows in RecentCallsDatabase, so
 * both stores agree on how a number is classed.
 */
package app.phonedb

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

class BwDatabase(context: Context):
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION){

    companion object {
        private const val DATABASE_VERSION = 2
        private const val DATABASE_NAME = "bwDB"
        const val TABLE_NAME = "bwDB"

        const val KEY_ID = "id"
        const val PHONE = "phone"
        const val TYPE = "type"
        const val NAME = "name"
        const val COMMENT = "comment"

    }
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE " + TABLE_NAME + "(" + KEY_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PHONE + " TEXT,"
                + TYPE + " INTEGER,"
                + NAME + " TEXT,"
                + COMMENT + " TEXT)")
    }

    /**
     * Upgrading drops the table and recreates it empty, so saved entries are not carried over.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db!!.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    //region DatabaseOperations

    fun saveBwItem(bw:BwItemClass, context:Context):Boolean{

        val db = this.writableDatabase
        val values = ContentValues()
        values.put(PHONE, bw.phone)
        values.put(TYPE, bw.type)
        values.put(NAME, bw.name)
        values.put(COMMENT, bw.comment)


        db.insert(TABLE_NAME, null, values)
        // Closed before RecentCallsDatabase opens its own, separate database file.
        db.close()

        // Mirror the new classification into the recent calls table
        val recentCall = RecentCallsDatabase(context)
        val phone = phoneClass(bw.phone, "", "", "", "")


        // Type 1 maps to recent-call type "1" with type data "1091"; any other type, say 2, maps
        // to "5" and "5091".
        if (bw.type == 1) {
            phone.company = bw.name
            phone.type = "1"
            phone.typeData = "1091"
        }
        else {
            phone.company = bw.name
            phone.type = "5"
            phone.typeData = "5091"
        }
        // Only existing recent-call rows with exactly this phone string are changed; if bw.name is
        // empty, their company is kept.
        recentCall.updatePhoneRecord(phone)
        recentCall.close()

        return true
    }

    fun queryBwItems(type:Int): MutableList<BwItemClass>{
        val bwDBList:MutableList<BwItemClass> = ArrayList()
        // TYPE and KEY_ID come from RecentCallsDatabase but hold the same column names as this
        // table; results are newest first, at most 200.
        val selectQuery =
            "SELECT  * FROM " + TABLE_NAME +
                    " WHERE " + RecentCallsDatabase.TYPE + " = "  + type +
                    " ORDER BY " + RecentCallsDatabase.KEY_ID +" DESC LIMIT 200"

        val db = this.readableDatabase
        val cursor: Cursor
        try {
            cursor = db.rawQuery(selectQuery, null)
        } catch (e: SQLiteException) {
            // A failed query yields an empty list instead of an exception.
            return ArrayList()
        }
        if (cursor.moveToFirst()) {
            do {

                // The comment column is not read, so every returned item has a null comment.
                val bwDB = BwItemClass(
                    cursor.getString(cursor.getColumnIndex(PHONE)),
                    cursor.getInt(cursor.getColumnIndex(TYPE)),
                    cursor.getString(cursor.getColumnIndex(NAME))
                )
                bwDBList.add(bwDB)

            } while (cursor.moveToNext())
        }
        cursor.close()

        return bwDBList
    }

    //endregion DatabaseOperations

}
