/*
 * Holds the app's local SQLite storage: a user-details table that should have one row, a key-value
 * table that web page JSON commands can read and write, and a numbered queue of server URL
 * actions. The object initializes in text order. First the init block registers the two command
 * handlers, then db = getDB() opens or creates the database and its tables, and only then are the
 * reusable statements compiled. The compiled statements are shared, and each call rebinds every
 * parameter before it executes.
 */
package com.pelritro.wrapper

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

object userInfo {
    /**
     * Set by createDB; getDB fills it on first use.
     */
    private var dbtemp: SQLiteDatabase? = null

    init {
        // The keys match the cmd values in the sample messages above each handler.
        webViewClient.webViewJSONCmdHandlers["writeValueInDB"] = ::writeValueInDB
        webViewClient.webViewJSONCmdHandlers["readValueFromDB"] = ::readValueFromDB
    }

    // {"cmd":"readValueFromDB", "key":"keyname", "callback":"nameOfCallbackFunction"}
    private fun readValueFromDB(messageObj: Map<String, Any?>) {
        // key must be a string or the cast throws. callback is optional; without it the value is
        // read but nothing goes back to the page.
        log("READFROMDB: $messageObj")
        val keyname = messageObj["key"] as String
        val value = readValue(keyname)
        val callback = messageObj["callback"] as? String
        if (callback != null) {
            // A stored value a"b is quoted to "a\"b" and callback cb to "cb", which gives
            // window["cb"]("a\"b"). A missing key passes the JavaScript literal null.
            var valueStr = if (value == null) "null" else JSONObject.quote(value) // proper quoting
            var callbackStr = JSONObject.quote(callback)
            var jsCode = "window[$callbackStr]($valueStr)"
            // The code runs only when the current screen is a ScreenHome with a web view.
            log("evaling: $jsCode")
            (WrapperActivity.screen as? ScreenHome)?.webView?.let { eval(it, jsCode) }
        }
    }

    // {"cmd":"writeValueInDB", "key":"keyname", "value":"value"}
    private fun writeValueInDB(messageObj: Map<String, Any?>) {
        // Both key and value must be strings or the casts throw; nothing is reported back to the
        // page.
        log("WRITETODB: $messageObj")
        val keyname = messageObj["key"] as String
        val keyvalue = messageObj["value"] as String
        writeValue(keyname, keyvalue)
    }

    /**
     * Creates the database on the first call. If createDB gets no path it returns null, dbtemp
     * stays null, and the !! here throws.
     */
    fun getDB(): SQLiteDatabase {
        if (dbtemp == null)
            createDB()
        return dbtemp!!
    }

    fun createDB() : SQLiteDatabase? {
        val myApp = getMyApp()!!
        val dbFile = myApp.getDatabasePath("lucidw.db") ?: return null
        // mkdirs ensures the database directory exists before SQLite opens the file.
        dbFile.parentFile.mkdirs()
        System.err.println("DATABASE PATH = ${dbFile.absolutePath}")
        dbtemp = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
        // dbtemp is already set here, so the getDB call inside doesTableExist returns it without
        // recursing. Only USERINFO_TBL is checked, and all four tables are created together when
        // it is missing.
        if(!doesTableExist("USERINFO_TBL")) { // sanity test
            dbtemp!!.execSQL("""create table USERINFO_TBL (
EMAIL TEXT,
SERVERURL TEXT,
DEPNAME TEXT,
LOGINID TEXT,
DEVID TEXT,
AUTHKEY TEXT)""")

            dbtemp!!.execSQL("""create table KEYVALUE_TBL (
 KEYNAME TEXT PRIMARY KEY,
 VAL TEXT)""")

            dbtemp!!.execSQL("""create table SERVERACTIONS_TBL (
     ACTION_NUM INTEGER PRIMARY KEY AUTOINCREMENT,
     ACTION_TYPE TEXT,
     ACTION_URL TEXT)""")

            dbtemp!!.execSQL("""create table LOCATION_TBL (
 TIMESTAPMP INTEGER,
 LAT REAL,
 LNG REAL)""")
        }
        return dbtemp!!
    }


    fun doesTableExist(tableName: String) : Boolean {
        // The table name is bound as a parameter, and any returned row from sqlite_master means
        // the table exists.
        val c: Cursor = getDB().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", arrayOf(tableName))
        if (c.moveToFirst()) {
            c.close()
            return true
        }
        c.close()
        return false
    }

    fun readUserInfo(stateMachineObj: appStateMachine) {
        // Reads only the first row, in this fixed column order; with an empty table the state
        // machine fields stay unchanged.
        val curs = getDB().rawQuery("select EMAIL, SERVERURL, DEPNAME, LOGINID, DEVID, AUTHKEY from USERINFO_TBL", null)
        if(curs.moveToFirst()) {
            stateMachineObj.userEmail = curs.getString(0)
            stateMachineObj.serverURL = curs.getString(1)
            stateMachineObj.depName = curs.getString(2)
            stateMachineObj.userName = curs.getString(3)
            stateMachineObj.devId = curs.getString(4)
            stateMachineObj.authKey = curs.getString(5)
        }
        curs.close()
    }

    fun clearUserInfo() {
        val db = getDB()
        // After this, the next save call adds a blank row again through ensureRowInUserInfoTbl.
        db.execSQL("delete from USERINFO_TBL")
    }

    /**
     * The save methods update without a WHERE clause, which changes every row and does nothing on
     * an empty table, so this first inserts one row of empty strings.
     */
    private fun ensureRowInUserInfoTbl() {
        val db = getDB()
        var cur = db.rawQuery("select count(*) from USERINFO_TBL", null)
        val rowCount =
            if(cur.moveToFirst())
                cur.getInt(0)
            else
                0
        cur.close()
        if(rowCount <= 0) {
            db.execSQL("insert into USERINFO_TBL values('','','','','','')")
        }
    }

    fun saveDevId(devId: String) {
        val db = getDB()
        ensureRowInUserInfoTbl()
        db.execSQL("update USERINFO_TBL set DEVID=?", arrayOf<Any>(devId))
    }

    fun saveAuthKey(authKey: String) {
        val db = getDB()
        ensureRowInUserInfoTbl()
        db.execSQL("update USERINFO_TBL set AUTHKEY=?", arrayOf<Any>(authKey))
    }

    fun saveUserEmail(email: String) {
        val db = getDB()
        ensureRowInUserInfoTbl()
        db.execSQL("update USERINFO_TBL set EMAIL=?", arrayOf<Any>(email))
    }

    fun saveServerURL(url: String) {
        val db = getDB()
        ensureRowInUserInfoTbl()
        db.execSQL("update USERINFO_TBL set SERVERURL=?", arrayOf<Any>(url))
    }

    fun saveUserName(uname: String) {
        val db = getDB()
        ensureRowInUserInfoTbl()
        db.execSQL("update USERINFO_TBL set LOGINID=?", arrayOf<Any>(uname))
    }

    /**
     * Set after the init block runs, so this first getDB() call opens or creates the database that
     * the statements below are compiled against.
     */
    val db = getDB()

    /**
     * ACTION_NUM comes from AUTOINCREMENT, so each new action gets a higher number than all
     * earlier ones and the table reads back first-in, first-out.
     */
    val stmtSaveURLAction = db.compileStatement("insert into SERVERACTIONS_TBL (ACTION_TYPE, ACTION_URL) values (?,?)")
    fun saveURLAction(actionType: String, sURL: String) {
        stmtSaveURLAction.bindString(1, actionType)
        stmtSaveURLAction.bindString(2, sURL)
        stmtSaveURLAction.execute()
    }

    fun readFirstURLAction(): Triple<Int, String, String>? {
        // Returns the oldest pending action, or null when the queue is empty. The action stays
        // stored until deleteURLActionByNumber is called with its number.
        val cur = db.rawQuery("select ACTION_NUM, ACTION_TYPE, ACTION_URL from SERVERACTIONS_TBL order by ACTION_NUM limit 1", null)
        if(cur.moveToFirst()) {
            val current = Triple<Int, String, String>(
                cur.getInt(0),
                cur.getString(1),
                cur.getString(2),
            )
            cur.close()
            return current
        }
        cur.close()
        return null
    }

    val stmtDeleteURLActionByNumber = db.compileStatement("delete from SERVERACTIONS_TBL where ACTION_NUM = ?")
    fun deleteURLActionByNumber(actionNum: Int) {
        stmtDeleteURLActionByNumber.bindLong(1, actionNum.toLong())
        stmtDeleteURLActionByNumber.execute()
    }

    fun readURLActionsCount(): Int {
        val cur = db.rawQuery("select count(*) from SERVERACTIONS_TBL", null)
        // count(*) always returns one row, so the 0 branch only guards moveToFirst; use closes the
        // cursor.
        return cur.use { if(cur.moveToFirst())
            cur.getInt(0)
        else
            0 }
    }

    /**
     * KEYNAME is the primary key, so inserting a key that already exists would fail; writeValue
     * picks between these two statements.
     */
    val stmtWriteValueStatement = db.compileStatement("insert into KEYVALUE_TBL values (?,?)")
    val stmtUpdateValueStatement = db.compileStatement("update KEYVALUE_TBL set VAL = ? where KEYNAME = ?")

    fun writeValue(key: String, value: String) {
        // Writing key theme twice inserts it on the first call and updates VAL on the second,
        // because the first read returns null.
        val keynameOldVal = readValue(key)
        if(keynameOldVal == null) {
            stmtWriteValueStatement.bindString(1, key)
            stmtWriteValueStatement.bindString(2, value)
            stmtWriteValueStatement.execute()
        } else {
            stmtUpdateValueStatement.bindString(1, value)
            stmtUpdateValueStatement.bindString(2, key)
            stmtUpdateValueStatement.execute()
        }
    }

    /**
     * Returns null both when the key is missing and when its VAL is null.
     */
    fun readValue(key: String): String? {
        val curs = db.rawQuery(
            "select VAL from KEYVALUE_TBL where KEYNAME = ?", arrayOf(key)
        )
        val keyvalue = if(curs.moveToFirst()) {
            curs.getString(0)
        } else {
            null
        }
        curs.close()
        return keyvalue
    }


}
