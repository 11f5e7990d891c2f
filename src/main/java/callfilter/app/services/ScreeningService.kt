/*
 * Decides, for every incoming call the system hands to this screening service, whether to reject
 * or allow it, and records the decision. onScreenCall drives the pipeline: it keeps the database
 * update alarm scheduled, honours a temporary disable switch, and normalises the number to E.164.
 * It then looks the number up, first in the RecentCalls table, then in a per-prefix binary data
 * file, then in the bwDB block and allow list, and finally in the contacts. The resulting
 * phoneClass record is written to RecentCalls through saveRecentCall, which can also post an
 * ask-the-user notification. A rejection found through the data lookups also bumps a counter,
 * schedules a job and shows a block notification. hasRecentCall must run before saveRecentCall,
 * because the row saved for this call would otherwise count as a recent call.
 */
package callfilter.app.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.PersistableBundle
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.PhoneNumberUtils
import android.util.Log
import callfilter.app.AskActivity
import callfilter.app.MainActivity
import callfilter.app.R
import callfilter.app.addReview_negative
import callfilter.app.receivers.AddBWfromNotification
import callfilter.app.receivers.UpdateReceiver
import androidx.core.content.ContextCompat
import androidx.core.app.NotificationCompat
import app.events.AlarmScheduler
import app.phonedb.BwDatabase
import app.phonedb.phoneClass
import app.phonedb.PhoneStreamReader
import app.phonedb.RecentCallsDatabase
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InvalidObjectException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ScreeningService : CallScreeningService() {

    /**
     * Counts blocked calls in the "Main" preferences; apply() writes asynchronously, so the call
     * returns before the value reaches disk.
     */
    fun incrementBlockCounter() {
        val sharedPref = applicationContext.getSharedPreferences("Main", Context.MODE_PRIVATE)
        // A missing key reads as 0, so the first block stores 1.
        val blockCounter = sharedPref.getInt("blockCounter", 0) + 1
        with (sharedPref.edit()) {
            putInt("blockCounter", blockCounter)
            apply()
        }
    }

    /**
     * Posts one notification for a blocked call, unless "notifyIfBlocking" is off (it defaults to
     * on). The text is built from the record's category digit, company and number.
     */
    fun showBlockNotification(phoneRecord: phoneClass) {
        val sharedPref = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE) ?: return
        with (sharedPref) {
            if (getBoolean("notifyIfBlocking", true)) {
                // The third character of typeData picks the category label. For a blocklist record
                // "1091" it is '9', giving sScreenBlackList. For a file record "103" it is '3',
                // giving sCat_3. Any other character leaves the label empty.
                val blockCat = when (phoneRecord.typeData[2].toString()) {
                "1" -> getString(R.string.sCat_1)
                "2" -> getString(R.string.sCat_2)
                "3" -> getString(R.string.sCat_3)
                "4" -> getString(R.string.sCat_4)
                "5" -> getString(R.string.sCat_5)
                "6" -> getString(R.string.sCat_6)
                "7" -> getString(R.string.sCat_7)
                "8" -> getString(R.string.sCat_8)
                "9" -> getString(R.string.sScreenBlackList)
                else -> {
                    ""
                }
            }
            var bText = blockCat

            // Both "0" and an empty string mean that no company is known, so nothing is appended
            // in either case.
            if (phoneRecord.company != "0" && phoneRecord.company != "") bText += ", ${phoneRecord.company}"
            //Вызываем только если включено в настройках
            val blockedNumber = phoneRecord.phone
            // Because this ID is fixed, each new block notification replaces the previous one
            // instead of stacking.
            var notificationID = 1 //Один последний

            val mBuilder: NotificationCompat.Builder
            val context = applicationContext
            val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Creates an explicit intent for an Activity in your app
            val resultIntent = Intent(context, MainActivity::class.java)
            // Request code 0 with FLAG_CANCEL_CURRENT drops any earlier PendingIntent for
            // MainActivity and creates a fresh one.
            val pendingIntent = PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            //Создаём канал, если ОС выше "O"
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                // Creating a channel whose ID already exists does not change its importance, so
                // calling this on every block is harmless.
                val mChannel = NotificationChannel("CallFilter_main", "CallFilter_main", importance).apply {
                    description = "CallFilter_main"
                }
                mNotifyMgr.createNotificationChannel(mChannel)
            }

            mBuilder = NotificationCompat.Builder(context, "CallFilter_main")
            mBuilder.setSmallIcon(R.drawable.ic_phone_cancel) // notification icon
            mBuilder.setColor(Color.RED)
            mBuilder.setContentTitle(context.getString(R.string.sIfBlockTitle)) // title for notification

            // The text joins sIfBlockLast, the category, an optional ", company" and the number in
            // parentheses, for example "<label>, Acme (+79161234567)".
            mBuilder.setContentText(context.getString(R.string.sIfBlockLast)+bText+" (${blockedNumber})") // message for notification

            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_negative))
            mBuilder.setAutoCancel(true) // clear notification after click
            mBuilder.setContentIntent(pendingIntent)

            // The action button and the notification tap both open MainActivity through the same
            // PendingIntent.
            mBuilder.addAction(R.drawable.ic_negative, context.getString(R.string.sIfBlockShowAll), pendingIntent)

            val notification = mBuilder.build()
            mNotifyMgr.notify(notificationID, notification)
            }
        }
    }

    /**
     * Appends one row per screened call to RecentCalls. It stores the number, the time in Unix
     * seconds, the isHide flag, a readable date, and the company, type and typeData taken from
     * phoneRecord. Numbers whose type is neither "1" nor "5" first get a notification that asks
     * the user what to do.
     */
    fun saveRecentCall(phoneRecord: phoneClass, isHide: Int) {
        val dbHelper = RecentCallsDatabase(this)

        val tz = TimeZone.getDefault()
        // The readable date uses the device locale and time zone with a 24-hour hour, for example
        // "05.03.2024 9:07". Sorting and recency checks use the numeric timestamp instead.
        val df: DateFormat = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault())
        df.timeZone = tz
        val date = df.format(Date())

        // Create a new map of values, where column names are the keys
        val values = ContentValues().apply {
            put("phone", phoneRecord.phone)
            put("timestamp", System.currentTimeMillis() / 1000) //short timestamp format
            put("is_hide", isHide)
            put("date", date)
            put("company", phoneRecord.company)
            put("type", phoneRecord.type)
            put("type_data", phoneRecord.typeData)
        }

        // Type "1" is treated as blocked and "5" as allowed elsewhere in this class. Only numbers
        // with any other type, that is unknown ones, trigger the question.
        if (phoneRecord.type != "1" && phoneRecord.type != "5") {
            //Запрос на решение

            val askNumber = phoneRecord.phone
            // ID 33 is separate from the block notification's ID 1, so an ask notification only
            // replaces an earlier ask notification.
            var notificationID = 33 //Один последний

            val mBuilder: NotificationCompat.Builder
            val context = applicationContext
            val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Creates an explicit intent for an Activity in your app
            val resultIntent = Intent(context, AskActivity::class.java)
            resultIntent.putExtra("phone", askNumber)
            // Intent extras do not count toward PendingIntent equality. FLAG_CANCEL_CURRENT
            // therefore makes sure the newest phone extra is delivered rather than a stale one.
            val pendingIntent = PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            val buIntent = Intent(context, addReview_negative::class.java)
            buIntent.putExtra("phone", askNumber)
            // The component differs from AskActivity, so this PendingIntent stays distinct even
            // with the same request code 0.
            val blockIntent = PendingIntent.getActivity(context, 0,
                buIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            val awIntent = Intent(context, AddBWfromNotification::class.java)
            awIntent.putExtra("action", "addWhiteList")
            awIntent.putExtra("phone", askNumber)
            // The whitelist action is a broadcast to AddBWfromNotification carrying action
            // "addWhiteList". FLAG_UPDATE_CURRENT replaces the extras of any existing
            // PendingIntent with request code 1.
            val whiteIntent = PendingIntent.getBroadcast(context, 1, awIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            //Создаём канал, если ОС выше "O"
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val mChannel = NotificationChannel("CallFilter_ask", "CallFilter_ask", importance).apply {
                    description = "CallFilter ask blocking"
                }
                mNotifyMgr.createNotificationChannel(mChannel)
            }

            mBuilder = NotificationCompat.Builder(context, "CallFilter_ask")
            mBuilder.setSmallIcon(R.drawable.ic_help_circle) // notification icon
            mBuilder.setColor(Color.RED)
            mBuilder.setContentTitle(String.format(context.getString(R.string.sAskActionTitle), askNumber)) // title for notification
            mBuilder.setContentText(context.getString(R.string.sAskActionText))
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_question))
            mBuilder.setAutoCancel(true) // clear notification after click
            mBuilder.setContentIntent(pendingIntent)
            // Three buttons: block opens addReview_negative, not-block sends the whitelist
            // broadcast, and "more" opens AskActivity like a tap does.
            mBuilder.addAction(R.drawable.ic_negative, context.getString(R.string.sAskActionBlockButton), blockIntent)
            mBuilder.addAction(R.drawable.ic_positive, context.getString(R.string.sAskActionNotBlockButton), whiteIntent)
            mBuilder.addAction(R.drawable.ic_question, context.getString(R.string.sAskActionMoreButton), pendingIntent)

            val notification = mBuilder.build()
            mNotifyMgr.notify(notificationID, notification)

        }
        // Gets the data repository in write mode
        val db = dbHelper.writableDatabase
        // Insert the new row, returning the primary key value of the new row
        db.insert("RecentCalls", null, values)
        values.clear()
        db.close()
    }

    /**
     * A full rejection: the call is disallowed and rejected, and it leaves no call-log entry and
     * no missed-call notification.
     */
    fun buildRejectResponse(): CallScreeningService.CallResponse {
        // Blocking phone number.
        val response = CallResponse.Builder()
            .setDisallowCall(true)
            .setRejectCall(true)
            .setSkipCallLog(true)
            .setSkipNotification(true)
            .build()
        return response
    }

    /**
     * Every flag is false, so the call rings and is logged as usual.
     */
    fun buildAllowResponse(): CallScreeningService.CallResponse {
        // Allowing phone number.
        val response = CallResponse.Builder()
            .setDisallowCall(false)
            .setRejectCall(false)
            .setSkipCallLog(false)
            .setSkipNotification(false)
            .build()
        return response
    }

    /**
     * Reports whether this exact number string has a RecentCalls row whose timestamp is less than
     * 240 seconds old. A missing row, or a missing table, leaves result at 1, which makes the
     * difference huge and the answer false.
     */
    fun hasRecentCall(phone: String): Boolean {
        val dbHelper = RecentCallsDatabase(this)
        val db = dbHelper.readableDatabase
        var result = 1 //diff will be > 221
        val sSql = "SELECT timestamp FROM RecentCalls WHERE phone = ? ORDER BY timestamp DESC LIMIT 1"
        try {
            val cursor: Cursor = db.rawQuery(sSql, arrayOf(phone))

            if (cursor.count == 1) {
                cursor.moveToFirst()
                // ORDER BY timestamp DESC LIMIT 1 returns the newest row, so only the latest call
                // for the number is compared.
                result = cursor.getInt(cursor.getColumnIndex("timestamp"))
            }
            cursor.close()
            db.close()
        } catch (e: SQLiteException) {
            // no table yet: treated as no recent call
        }

        val nowtime = System.currentTimeMillis() / 1000

        // Worked example: a stored 1000 with now 1200 gives 200, which returns true. With now 1300
        // the difference is 300, which returns false.
        return (nowtime.toInt()-result) < 240
    }

    /** Обработка только успешной блокировки через Job */
    fun scheduleBlockJob(phoneNumber: String) {
        // Unix seconds are narrowed to Int to match the Int extra read by the job.
        val timestamp = (System.currentTimeMillis() / 1000).toInt()
        // This drops the "+" of an E.164 number. For example, "+79161234567" becomes "79161234567".
        val phone = phoneNumber.removePrefix("+")
        val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        val componentName = ComponentName(packageName, BlockNotifierService::class.java.name)
        val extras = PersistableBundle()
        extras.putString("phone", phone)
        extras.putInt("timestamp", timestamp)
        // The job ID is fixed, so scheduling again replaces a pending job that has not run yet.
        // The job only starts once some network is available.
        val builder = JobInfo.Builder(1766, componentName)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras)
        jobScheduler.schedule(builder.build())
    }


    /**
     * Screens one call and must end in respondToCall. The checks run in this order: disable
     * switch, hidden number, too-short number, recent-call cache or data file, block and allow
     * list, contacts, and finally the type "1" decision.
     */
    override fun onScreenCall(details: Call.Details) {

        //Запускаем таймер на 8 часов на обновление БД (Если ещё не запущен)
        val mAlarmScheduler = AlarmScheduler()
        // The alarm is scheduled only when none exists, so repeated calls do not reset its
        // interval.
        if (!mAlarmScheduler.isScheduled(this)) mAlarmScheduler.schedule(this, UpdateReceiver.UPDATE_INTERVAL)

        //Обновляем базы
        UpdateReceiver().update(applicationContext)

        //Если отключена фильтрация, разрешаем звонок
        val sharedPref = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        with (sharedPref) {
            // filtering is disabled until this moment, in milliseconds
            val disableTimeStamp = getLong("disable", 0)
            // The default of 0 is always in the past, so filtering stays on unless a future time
            // was stored. The update above has already run even when filtering is disabled.
            if (disableTimeStamp > System.currentTimeMillis()) {
                respondToCall(details, buildAllowResponse())
                return
            }
        }
        // A call without a handle throws here and is treated as hidden, and hidden callers are
        // always allowed.
        val phone: String = try {
            details.handle.schemeSpecificPart
        } catch (e: NullPointerException) {
            "hidden"
        } catch (e: IllegalStateException) {
            "hidden"
        }
        if (phone == "hidden") {
            respondToCall(details, buildAllowResponse())
            return
        }

        // When formatNumberToE164 returns null for an unparseable number, the raw digits are used
        // instead, for example "(916) 12" becomes "91612".
        val formatedPhone =
            PhoneNumberUtils.formatNumberToE164(phone, getString(R.string.defaultCountryIso)) ?: phone.filter { it.isDigit() }
        // Numbers shorter than two characters are allowed with no lookup and no record. This also
        // guarantees that formatedPhone[0] below exists.
        if (formatedPhone.length < 2) {
            respondToCall(details, buildAllowResponse())
            return
        }
        Log.d("Callfilter","Starting bblock!")
        var phoneRecord = phoneClass(formatedPhone, "", "", "0", "0")
        //first we will find info in recent calls
        Log.d("Callfilter","Phone is $formatedPhone")
        val dbHelper : RecentCallsDatabase
        var db : SQLiteDatabase
        Log.d("Callfilter","Checking recent")
        dbHelper = RecentCallsDatabase(applicationContext)
        db = dbHelper.readableDatabase
        var sSql = "SELECT * FROM RecentCalls WHERE phone = ? ORDER BY timestamp DESC LIMIT 1"
        var phoneRecordR = phoneClass(formatedPhone, "0", "0", "0", "0", "0")
        // The newest RecentCalls row, if any, supplies a cached type and typeData, so the data
        // file is not read again for a number seen before.
        try {
            val cursor: Cursor = db.rawQuery(sSql, arrayOf(formatedPhone))
            var rowCount = cursor.count
            if (rowCount == 1) {
                cursor.moveToFirst()
                val rType = cursor.getString(cursor.getColumnIndex("type"))
                val rData = cursor.getString(cursor.getColumnIndex("type_data"))
                phoneRecordR = phoneClass(formatedPhone, "0", "", rType, rData, "0")
            }
            cursor.close()
            db.close() //close db
        } catch (e: SQLiteException) {
            // no table yet: treated as no recent data
        }
        // A cached type of "0" counts as no data, so such numbers fall through to the file lookup.
        if (phoneRecordR.type != "0") {
            //переносим информацию
            phoneRecord.type = phoneRecordR.type
            phoneRecord.typeData = phoneRecordR.typeData
            Log.d("Callfilter","Return data from recent: " + phoneRecord.toString())
        } else {
            Log.d("Callfilter","No recent data, continue...")
            //Open raw
            //Сначала отрезаем +
            val search = if (formatedPhone[0].toString() == "+") {
                val phoneCuted = formatedPhone.substring(1)
                Log.d("Callfilter","Plus cutted, phone is $phoneCuted")
                phoneCuted
            } else {
                formatedPhone
            }

            var fileReadRes : String
            // Only numbers with more than six digits after the plus are looked up in the file.
            // Shorter ones keep their default record.
            if (search.length > 6) {
                Log.d("Callfilter","Number is not invalid, fire!!!")
                fileReadRes = "0"
                // The first three digits choose the file, for example "79161234567" reads
                // filesDir/zzdata/db791.zdata.
                val fileName = applicationContext.filesDir.toString() + "/zzdata/db" + search.substring(0, 3) + ".zdata"
                Log.d("Callfilter", "Filename is: $fileName")
                var inputStream: InputStream
                var bufferedInputStream: BufferedInputStream? = null

                try {
                    inputStream = FileInputStream(fileName)
                    bufferedInputStream = BufferedInputStream(inputStream, 1024)
                } catch (e: FileNotFoundException) {
                    Log.d("Callfilter","File not found, call allowed")
                }

                // without a data file the lists are checked next
                if (bufferedInputStream != null) {
                    // A missing file leaves bufferedInputStream null, so this lookup is skipped
                    // and the call continues with the lists.
                    val phoneReader = PhoneStreamReader(search, bufferedInputStream)

                    // Only the digits after that three-digit prefix are compared with each file
                    // entry. For "79161234567" this is 61234567.
                    val shortPhone = phoneReader.phone.substring(3).toLong()
                    Log.d("Callfilter","Short phone is: $shortPhone")
                    var found = false
                    try {
                        // Начинаем отчёт времени выполнения алгоритма
                        val startTime = System.currentTimeMillis()
                        // The file layout read here is: a two-character header starting with "ZI",
                        // an Int count, one byte, then count pairs of an Int number and a data
                        // byte.
                        val header = phoneReader.readString(phoneReader.stream, 2)
                        if (!header.startsWith("ZI")) {
                            throw InvalidObjectException("Invalid header!")
                        }
                        var count = phoneReader.readInt(phoneReader.stream)
                        Log.d("Callfilter", "Count: $count")
                        // This byte is read only to move past it; its value is printed and not
                        // used otherwise.
                        val startByte = phoneReader.readByte(phoneReader.stream)
                        System.out.println(startByte)

                        // A linear scan that stops at the first entry equal to shortPhone. If
                        // there is no match, all count entries are read.
                        while (count > 0) {
                            val fPhone = phoneReader.readInt(phoneReader.stream)
                            val dataPack = phoneReader.readByte(phoneReader.stream)
                            if (fPhone.toLong() == shortPhone) {
                                fileReadRes = dataPack.toString()
                                Log.d("Callfilter","Catch it! Data for number is: $fileReadRes")
                                Log.d("Callfilter","Data found, execution time is ${System.currentTimeMillis() - startTime}ms")
                                found = true
                                break
                            }
                            count--
                        }

                        if (!found) {
                            // Фиксируем окончание работы алгоритма
                            val endTime = System.currentTimeMillis()
                            Log.d("Callfilter","Data not found, execution time is ${endTime - startTime}ms")
                        }

                    } catch (e: Exception) {
                        // A bad header, an early end of file or any other read error lands here
                        // and leaves fileReadRes at "0", so the number counts as not found.
                        Log.d("Callfilter","Error while db is loading!")
                    }
                    bufferedInputStream.close()

                    //Заносим данные в phoneRecord
                    if (fileReadRes != "0") {
                        // The first character of the data decides the type: '1' means block ("1")
                        // and anything else means allow ("5").
                        val type: String = when (fileReadRes[0].toString()) {
                            "1" -> "1"
                            else -> "5"
                        }
                        // Worked example: data printing as "13" gives type "1" and typeData "103".
                        // showBlockNotification then reads the '3' as the category.
                        val typeData: String =
                            "" + fileReadRes[0].toString() + "0" + fileReadRes[1]
                        //переносим информацию
                        phoneRecord =
                            phoneClass(
                                formatedPhone,
                                "",
                                "",
                                type,
                                typeData,
                                ""
                            )
                        Log.d("Callfilter","isBlock return: " + phoneRecord.toString())
                    }
                }
            }
        }

        Log.d("Callfilter","bw $formatedPhone")

        // The block and allow list is checked after the file, so a listed number always overrides
        // the file result.
        val DBHelper2 = BwDatabase(applicationContext)
        var selectQuery = "SELECT * FROM bwDB WHERE phone = ? LIMIT 1"
        // get type and company from bwlist
        var typeB = 0
        var company = ""
        val db2 = DBHelper2.readableDatabase
        try {
            val cursor: Cursor? = db2.rawQuery(selectQuery, arrayOf(formatedPhone))
            if (cursor != null) {
                // When no row exists, typeB stays 0 and the contacts and type checks decide the
                // call.
                if  (cursor.moveToFirst()) {
                    typeB = cursor.getInt(cursor.getColumnIndex("type"))
                    company = cursor.getString(cursor.getColumnIndex("name"))
                }
            }
            cursor?.close()
            db2.close() //close db
        } catch (e: SQLiteException) {
            // no table yet: treated as not listed
        }

        //Проверка на наличие в белом и чёрном списке

        if (typeB > 0) {
            // Type 1 rejects the call, and any other positive type allows it.
            when (typeB) {
                1 -> { //Blocklist
                    // The recency check runs before saving, or the row saved for this call would
                    // always count as recent. A repeat within 240 seconds is stored with isHide 1
                    // and keeps the file or cache data.
                    if (hasRecentCall(formatedPhone)) {
                        saveRecentCall(phoneRecord, 1)
                    } else {
                        phoneRecord.company = company //берем из списка
                        phoneRecord.type = "1"
                        phoneRecord.typeData = "1091" //Всегда для черного списка 9

                        saveRecentCall(phoneRecord, 0)
                    }
                    // A blocklist rejection does not increment the counter, schedule the job or
                    // show the block notification; only the type "1" path further down does.
                    respondToCall(details, buildRejectResponse())
                    return
                }
                else -> { //Whitelist
                    if (hasRecentCall(formatedPhone)) {
                        saveRecentCall(phoneRecord, 1)
                    } else {
                        phoneRecord.company = company //берем из списка
                        phoneRecord.type = "5"
                        phoneRecord.typeData = "5091" //Всегда для белого списка 9

                        saveRecentCall(phoneRecord, 0)
                    }
                    respondToCall(details, buildAllowResponse())
                    return
                }
            }
        } else {
            //Если разрешён звонок с контактов
            var allowFromContacts  = false
            // When "ignoreContacts" is on (it is off by default) and READ_CONTACTS is granted, a
            // number found in the phone book is allowed without being recorded.
            val settings = applicationContext.getSharedPreferences(
                "Settings",
                Context.MODE_PRIVATE
            )
            settings?.run {
                if (getBoolean("ignoreContacts", false)) {
                    //Если есть разрешение
                    if (ContextCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.READ_CONTACTS
                        ) == PackageManager.PERMISSION_GRANTED) {
                        //если номер найден
                        var contactFound = false

                        // PhoneLookup matches the normalised number against contacts, so a contact
                        // stored in a local format can still match.
                        val uri =
                            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneRecord.phone))
                        val projection = arrayOf(
                            ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.NUMBER,
                            ContactsContract.PhoneLookup.DISPLAY_NAME
                        )
                        val cursor =
                            applicationContext.contentResolver.query(uri, projection, null, null, null)
                        try {
                            if (cursor!!.moveToFirst()) {
                                contactFound = true
                            }
                        } finally {
                            cursor?.close()
                        }
                        
                        //Если из телефоной книжки
                        allowFromContacts = contactFound
                    }
                }
            }
            // Unlisted numbers that are not contacts are decided by phoneRecord.type, which comes
            // from the cache or the file.
            if (!allowFromContacts) {
                //Если android 10 в середине вызова поменяем на входящий - заблокируем
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // On Android 10 and later only DIRECTION_INCOMING has a branch here.
                    when (details.callDirection) {
                        Call.Details.DIRECTION_INCOMING -> {
                            //Если последнего вызова не было
                            if (!hasRecentCall(formatedPhone)) {
                                saveRecentCall(phoneRecord, 0)
                                if (phoneRecord.type == "1") {
                                    scheduleBlockJob(formatedPhone)
                                    incrementBlockCounter()
                                    showBlockNotification(phoneRecord)
                                    respondToCall(details, buildRejectResponse())
                                } else {
                                    respondToCall(details, buildAllowResponse())
                                }
                            } else {
                                // A repeat within 240 seconds is recorded with isHide 1 and is
                                // rejected or allowed silently, with no new counter, job or
                                // notification.
                                saveRecentCall(phoneRecord, 1)
                                if (phoneRecord.type == "1") {
                                    respondToCall(
                                        details,
                                        buildRejectResponse()
                                    )
                                } else {
                                    // The allow response for a repeated non-blocked call is sent
                                    // after a two-second pause on the screening thread.
                                    Thread.sleep(2000)
                                    respondToCall(
                                        details,
                                        buildAllowResponse()
                                    )
                                }
                            }
                        }
                    }
                } else {
                    //Если последнего вызова не было
                    if (!hasRecentCall(formatedPhone)) {
                        // Before Android 10 the call direction is not read, so the same first-call
                        // and repeat-call rules apply to every screened call.
                        saveRecentCall(phoneRecord, 0)
                        if (phoneRecord.type == "1") {
                            scheduleBlockJob(formatedPhone)
                            incrementBlockCounter()
                            showBlockNotification(phoneRecord)
                            respondToCall(details, buildRejectResponse())
                        } else {
                            respondToCall(details, buildAllowResponse())
                        }
                    } else {
                        saveRecentCall(phoneRecord, 1)
                        if (phoneRecord.type == "1") {
                            respondToCall(details, buildRejectResponse())
                        } else {
                            Thread.sleep(2000)
                            respondToCall(details, buildAllowResponse())
                        }
                    }
                }
            } else {
                // Contacts are allowed without a RecentCalls row, so they never trigger the ask
                // notification.
                respondToCall(details, buildAllowResponse())
            }
        }
    }
}
