package unnamed

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.completetrainerapps.App
import com.zalberio.musictheory.Interval
import com.zalberio.musictheory.Key
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.StringWriter
import java.nio.channels.FileChannel
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.EnumMap
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeoutException
import kotlin.coroutines.coroutineContext

/**
 * The statistics database "GlobalStats.db" (table entry, see EntryDatabaseHelper): one row per
 * answered question, and the queries of the statistics screen. One shared instance (getInstance).
 */
class GlobalStatsDb {
    /** Closed and cleared by CETActivity.onDestroy; null means the database is gone. */
    @JvmField
    var helper: EntryDatabaseHelper? = null

    /**
     * Lazily created singleton; the outer null check skips the lock once the instance exists, and
     * the inner check stops two racing threads from each building one.
     */
    companion object {
        @Volatile
        @JvmField
        var instance: GlobalStatsDb? = null

        /**
         * The context is used only by the call that creates the instance. Later calls ignore it
         * and return the same object.
         */
        @JvmStatic
        fun getInstance(context: Context): GlobalStatsDb? {
            if (instance == null) {
                synchronized(GlobalStatsDb::class.java) {
                    if (instance == null) {
                        // This local holds the GlobalStatsDb itself. Its helper field is filled
                        // before the object is published below, so no thread can get an instance
                        // whose helper is still unset.
                        val helper = GlobalStatsDb()
                        helper.helper = EntryDatabaseHelper(context, "GlobalStats.db", null, 1)
                        instance = helper
                    }
                }
            }
            // Non-null after this call, unless another thread later clears the public instance
            // field.
            return instance
        }
    }

    /**
     * When usedOnUiThread is true, nothing is written here: a DispatchRunnable(this, entry, 6,
     * false) is posted to the background thread and the method returns. Otherwise the insert runs
     * on the calling thread.
     */
    fun insertEntry(entry: StatsEntry, usedOnUiThread: Boolean) {
        if (usedOnUiThread) {
            App.postToBackgroundThread(DispatchRunnable(this, entry, 6, false))
            return
        }
        // The field is read once into a local, so the null check and the use below see the same
        // object even if the field is cleared meanwhile.
        val helper: SQLiteOpenHelper? = this.helper
        // With no helper, the entry is dropped without any error.
        if (helper == null) {
            return
        }
        try {
            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
            // and that result is ignored here.
            helper.writableDatabase.insert("entry", null, entry.toContentValues())
        } catch (ee: Exception) {
            // Any exception from opening the database or inserting is recorded and swallowed; the
            // caller is not told.
            MiscUtils.recordException(ee)
        }
    }

    /** Tells the user that the statistics could not be read (from any thread). */
    private fun showStatisticsError() {
        // A Toast must be shown from the main thread, and the statistics builders may run
        // elsewhere, so the toast is posted there.
        App.postToMainThread {
            Toast.makeText(App.instance, "An error occurred while getting statistics", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a map from item id to that item's statistics for one category (mainDegree) and one
     * question type (operation). The date bounds are optional. Each item runs COUNT and AVG
     * queries per inversion, plus extra queries split by playback direction. Items with no
     * matching rows are left out. An unknown mainDegree or a failure to open the database gives an
     * empty map.
     */
    fun buildStatistics(mainDegree: Int, operation: Int, startDate: Long, endDate: Long): HashMap<Any, Any> {
        val statistics = HashMap<Any, Any>()
        val ids = ArrayList<Int>()
        // Each branch fills the ids whose key column is queried. mainDegree 1 builds them through
        // Interval.getId, 2 and 3 list them directly, and 4 has StringUtils.addChordDegreeId
        // append them. The order only sets the order of the queries, because the result is a
        // HashMap. Any other mainDegree leaves ids empty.
        when (mainDegree) {
            1 -> {
                ids.add(Interval.getId(1, 1))
                ids.add(Interval.getId(1, 2))
                ids.add(Interval.getId(1, 4))
                ids.add(Interval.getId(2, 3))
                ids.add(Interval.getId(2, 1))
                ids.add(Interval.getId(2, 2))
                ids.add(Interval.getId(2, 4))
                ids.add(Interval.getId(3, 3))
                ids.add(Interval.getId(3, 0))
                ids.add(Interval.getId(3, 4))
                ids.add(Interval.getId(4, 3))
                ids.add(Interval.getId(4, 0))
                ids.add(Interval.getId(4, 4))
                ids.add(Interval.getId(5, 3))
                ids.add(Interval.getId(5, 1))
                ids.add(Interval.getId(5, 2))
                ids.add(Interval.getId(5, 4))
                ids.add(Interval.getId(6, 3))
                ids.add(Interval.getId(6, 1))
                ids.add(Interval.getId(6, 2))
                ids.add(Interval.getId(6, 4))
                // Three more interval ids are queried only for operation 2.
                if (operation == 2) {
                    ids.add(Interval.getId(7, 0))
                    ids.add(Interval.getId(8, 1))
                    ids.add(Interval.getId(8, 2))
                }
            }
            2 -> {
                ids.add(0)
                ids.add(1)
                ids.add(2)
                ids.add(3)
                ids.add(4)
                ids.add(5)
                ids.add(6)
                ids.add(7)
                ids.add(8)
                ids.add(9)
                ids.add(10)
                ids.add(11)
                ids.add(12)
                ids.add(13)
                ids.add(14)
                ids.add(15)
                ids.add(16)
                ids.add(17)
                ids.add(18)
                ids.add(40)
                ids.add(41)
                ids.add(42)
                ids.add(43)
                ids.add(19)
                ids.add(20)
                ids.add(21)
                ids.add(22)
                ids.add(23)
                ids.add(24)
                ids.add(25)
                ids.add(26)
                ids.add(27)
                // Twelve more ids are added only for operation 2.
                if (operation == 2) {
                    ids.add(28)
                    ids.add(29)
                    ids.add(30)
                    ids.add(31)
                    ids.add(32)
                    ids.add(33)
                    ids.add(34)
                    ids.add(35)
                    ids.add(36)
                    ids.add(37)
                    ids.add(38)
                    ids.add(39)
                }
            }
            3 -> {
                ids.add(0)
                ids.add(1)
                ids.add(2)
                ids.add(3)
                ids.add(4)
                ids.add(5)
                ids.add(6)
                ids.add(10)
                ids.add(11)
                ids.add(12)
                ids.add(13)
                ids.add(15)
                ids.add(8)
                ids.add(28)
                ids.add(7)
                ids.add(16)
                ids.add(17)
                ids.add(18)
                ids.add(19)
                ids.add(20)
                ids.add(21)
                ids.add(22)
                ids.add(23)
                ids.add(24)
                ids.add(25)
                ids.add(26)
                ids.add(27)
                ids.add(29)
                ids.add(30)
            }
            4 -> {
                // Each call appends into the ids list passed to it; the first argument takes 0 and
                // 1, the second false and true.
                StringUtils.addChordDegreeId(0, false, 0, ids)
                StringUtils.addChordDegreeId(0, false, 1, ids)
                StringUtils.addChordDegreeId(0, false, 2, ids)
                StringUtils.addChordDegreeId(0, false, 3, ids)
                StringUtils.addChordDegreeId(0, false, 4, ids)
                StringUtils.addChordDegreeId(0, false, 5, ids)
                StringUtils.addChordDegreeId(0, false, 6, ids)
                StringUtils.addChordDegreeId(0, true, 0, ids)
                StringUtils.addChordDegreeId(0, true, 1, ids)
                StringUtils.addChordDegreeId(0, true, 2, ids)
                StringUtils.addChordDegreeId(0, true, 3, ids)
                StringUtils.addChordDegreeId(0, true, 4, ids)
                StringUtils.addChordDegreeId(0, true, 5, ids)
                StringUtils.addChordDegreeId(0, true, 6, ids)
                StringUtils.addChordDegreeId(1, false, 0, ids)
                StringUtils.addChordDegreeId(1, false, 1, ids)
                StringUtils.addChordDegreeId(1, false, 2, ids)
                StringUtils.addChordDegreeId(1, false, 3, ids)
                StringUtils.addChordDegreeId(1, false, 4, ids)
                StringUtils.addChordDegreeId(1, false, 5, ids)
                StringUtils.addChordDegreeId(1, false, 6, ids)
                StringUtils.addChordDegreeId(1, false, 7, ids)
                StringUtils.addChordDegreeId(1, false, 8, ids)
                StringUtils.addChordDegreeId(1, true, 0, ids)
                StringUtils.addChordDegreeId(1, true, 1, ids)
                StringUtils.addChordDegreeId(1, true, 2, ids)
                StringUtils.addChordDegreeId(1, true, 3, ids)
                StringUtils.addChordDegreeId(1, true, 4, ids)
                StringUtils.addChordDegreeId(1, true, 5, ids)
                StringUtils.addChordDegreeId(1, true, 6, ids)
                StringUtils.addChordDegreeId(1, true, 7, ids)
                StringUtils.addChordDegreeId(1, true, 8, ids)
            }
        }

        // The !! sits inside the try, so a null helper throws an exception that is handled like an
        // open failure: it is recorded, the error toast is shown and an empty map is returned.
        val readableDatabase: SQLiteDatabase = try {
            helper!!.getReadableDatabase()
        } catch (e: Exception) {
            MiscUtils.recordException(e)
            showStatisticsError()
            return statistics
        }

        // The flag column every query must match. mainDegree 1, and any value not listed, selects
        // isInterval.
        val isParameterName = if (mainDegree == 2)
            "isChord"
        else if (mainDegree == 3)
            "isScale"
        else if (mainDegree == 4)
            "isChordDegree"
        else
            "isInterval"
        // Each bound is added only when it is non-negative, so a negative date leaves that side
        // open. Each part ends in "AND " so the flag can follow. Example: startDate 100, endDate
        // 200, operation 1 gives "dateTime >= 100 AND dateTime < 200 AND  isSpelling".
        var timestamps = ""
        if (startDate >= 0) {
            timestamps = "dateTime >= $startDate AND "
        }
        if (endDate >= 0) {
            timestamps += "dateTime < $endDate AND "
        }
        // Operation 1 selects isSpelling and 3 selects isSpellingRecognition. Every other value,
        // including 2, selects isRecognition.
        val typeCondition = if (operation == 1)
            "$timestamps isSpelling"
        else if (operation == 3)
            "$timestamps isSpellingRecognition"
        else
            "$timestamps isRecognition"

        // Queries run one item at a time, so their number grows with the number of ids times the
        // number of inversions.
        for (i in 0 until ids.size) {
            val itemId = ids[i]

            // for chords and chord degrees we also calculate stats for the inversions
            val maxInversion = if (mainDegree == 2) {
                // For chords (mainDegree 2), ids of 13 or more, and ids 2 and 9 under operation 2,
                // get only the root pass. Ids 4 to 12 get inversions 0 to 3, and the others get 0
                // to 2. Example: mainDegree 2, operation 1, id 5 gives four passes. For mainDegree
                // 4 the top inversion is 3 when Key.isFourNotesFromId is true, else 2.
                if (itemId >= 13 || operation == 2 && (itemId == 2 || itemId == 9)) {
                    0
                } else if (itemId >= 4) {
                    3
                } else {
                    2
                }
            } else if (mainDegree == 4) {
                if (Key.isFourNotesFromId(itemId)) {
                    3
                } else {
                    2
                }
            } else {
                // Intervals and scales run a single pass with no inversion filter.
                0
            }

            // Stays null until some inversion has questions, which is how items without data are
            // left out of the result.
            var itemStatistics: HashMap<Any, Any>? = null
            for (inversion in 0..maxInversion) {
                // The inversion filter is added only for chords and chord degrees, matching the
                // passes chosen above.
                val inversionCondition = if (mainDegree == 2 || mainDegree == 4) {
                    " AND inversion = " + Integer.toString(inversion)
                } else {
                    ""
                }

                // Get number of questions
                var cursor = readableDatabase.rawQuery(
                    "SELECT COUNT(*) FROM entry WHERE " + isParameterName + " AND key = " + itemId + " AND " + typeCondition + inversionCondition,
                    null
                )
                // Stays 0 if the cursor has no row.
                var numberOfQuestions = 0
                if (cursor.moveToFirst()) {
                    numberOfQuestions = cursor.getInt(0)
                }
                cursor.close()
                // An inversion with no questions adds nothing. This check also means the
                // percentage below never divides by zero.
                if (numberOfQuestions > 0) {
                    if (itemStatistics == null) {
                        // We did not have initialized the base statistics, do it
                        itemStatistics = HashMap()
                    }

                    // Root-position figures are stored flat in the item map, and each higher
                    // inversion gets a map of its own, nested further down.
                    val itemInversionStatistics: HashMap<Any, Any> = if (inversion > 0) {
                        // Each inversion gets its own map
                        HashMap<Any, Any>()
                    } else {
                        // The root position is stored in the item map itself
                        itemStatistics
                    }

                    // Get number of correct questions
                    cursor = readableDatabase.rawQuery(
                        "SELECT COUNT(*) FROM entry WHERE " + isParameterName + " AND isCorrect AND key = " + itemId + " AND " + typeCondition + inversionCondition,
                        null
                    )
                    // q is reused below for the harmonic and ascending counts once this value has
                    // been stored.
                    var q = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                    cursor.close()

                    // Get average response time
                    cursor = readableDatabase.rawQuery(
                        "SELECT AVG(responseTime) FROM entry WHERE " + isParameterName + " AND key = " + itemId + " AND responseTime >= 0 AND " + typeCondition + inversionCondition,
                        null
                    )
                    // The average covers only rows with responseTime >= 0, and it is read as an
                    // Int, so any fraction is lost.
                    val rt = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                    cursor.close()
                    itemInversionStatistics["numberOfQuestions"] = numberOfQuestions
                    itemInversionStatistics["numberOfCorrectQuestions"] = q
                    // numberOfQuestions is positive here. Example: 3 correct of 4 gives 75.0f.
                    itemInversionStatistics["percentageOfCorrectQuestions"] =
                        q.toFloat() * 100f / numberOfQuestions.toFloat()
                    itemInversionStatistics["averageResponseTime"] = rt
                    // Harmonic figures are added only for intervals, chords and chord degrees
                    // under operation 2.
                    if ((mainDegree == 1 || mainDegree == 2 || mainDegree == 4) && operation == 2) {
                        // Stats for the harmonic playback
                        cursor = readableDatabase.rawQuery(
                            "SELECT COUNT(*) FROM entry WHERE " + isParameterName + " AND isHarmonic AND key = " + itemId + " AND " + typeCondition + inversionCondition,
                            null
                        )
                        // q now holds the harmonic count; the overall correct count was already
                        // stored above.
                        q = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                        cursor.close()
                        // The "harmonic" entry exists only when harmonic rows exist, which also
                        // keeps its percentage from dividing by zero.
                        if (q > 0) {
                            // Get number of correct questions
                            cursor = readableDatabase.rawQuery(
                                "SELECT COUNT(*) FROM entry WHERE " + isParameterName + " AND isHarmonic AND isCorrect AND key = " + itemId + " AND " + typeCondition + inversionCondition,
                                null
                            )
                            val cq = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                            cursor.close()

                            // Get average response time
                            cursor = readableDatabase.rawQuery(
                                "SELECT AVG(responseTime) FROM entry WHERE " + isParameterName + " AND isHarmonic AND key = " + itemId + " AND responseTime >= 0 AND " + typeCondition + inversionCondition,
                                null
                            )
                            val hrt = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                            cursor.close()
                            val harmonicStatistics = HashMap<Any, Any>()

                            // Store the statistics
                            harmonicStatistics["numberOfQuestions"] = q
                            harmonicStatistics["numberOfCorrectQuestions"] = cq
                            harmonicStatistics["percentageOfCorrectQuestions"] =
                                cq.toFloat() * 100f / q.toFloat()
                            harmonicStatistics["averageResponseTime"] = hrt
                            itemInversionStatistics["harmonic"] = harmonicStatistics
                        }
                    }
                    // && binds tighter than ||, so direction figures apply to intervals under
                    // operation 1 or 2, and to scales, chords and chord degrees under operation 2.
                    if (mainDegree == 1 && (operation == 1 || operation == 2) || (mainDegree == 3 || mainDegree == 2 || mainDegree == 4) && operation == 2) {
                        // Stats for the ascending playback
                        cursor = readableDatabase.rawQuery(
                            "SELECT COUNT(*) FROM entry WHERE " + isParameterName + " AND isAscending AND key = " + itemId + " AND " + typeCondition + inversionCondition,
                            null
                        )
                        q = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                        cursor.close()
                        // The "ascending" entry is added only when ascending rows exist, so its
                        // division is safe.
                        if (q > 0) {
                            // Get number of correct questions
                            cursor = readableDatabase.rawQuery(
                                "SELECT COUNT(*) FROM entry WHERE " + isParameterName + " AND isAscending AND isCorrect AND key = " + itemId + " AND " + typeCondition + inversionCondition,
                                null
                            )
                            val cq = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                            cursor.close()

                            // Get average response time
                            cursor = readableDatabase.rawQuery(
                                "SELECT AVG(responseTime) FROM entry WHERE " + isParameterName + " AND isAscending AND key = " + itemId + " AND responseTime >= 0 AND " + typeCondition + inversionCondition,
                                null
                            )
                            val art = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                            cursor.close()
                            val ascendingStatistics = HashMap<Any, Any>()

                            // Store the statistics
                            ascendingStatistics["numberOfQuestions"] = q
                            ascendingStatistics["numberOfCorrectQuestions"] = cq
                            ascendingStatistics["percentageOfCorrectQuestions"] =
                                cq.toFloat() * 100f / q.toFloat()
                            ascendingStatistics["averageResponseTime"] = art
                            itemInversionStatistics["ascending"] = ascendingStatistics
                        }

                        // Stats for the descending playback
                        cursor = readableDatabase.rawQuery(
                            "SELECT COUNT(*) FROM entry WHERE " + isParameterName + " AND isDescending AND key = " + itemId + " AND " + typeCondition + inversionCondition,
                            null
                        )
                        // Overwrites q with the descending count; it does not depend on the
                        // ascending result.
                        q = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                        cursor.close()
                        // The "descending" entry is added only when descending rows exist.
                        if (q > 0) {
                            // Get number of correct questions
                            cursor = readableDatabase.rawQuery(
                                "SELECT COUNT(*) FROM entry WHERE " + isParameterName + " AND isDescending AND isCorrect AND key = " + itemId + " AND " + typeCondition + inversionCondition,
                                null
                            )
                            val cq = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                            cursor.close()

                            // Get average response time
                            cursor = readableDatabase.rawQuery(
                                "SELECT AVG(responseTime) FROM entry WHERE " + isParameterName + " AND isDescending AND key = " + itemId + " AND responseTime >= 0 AND " + typeCondition + inversionCondition,
                                null
                            )
                            val drt = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                            cursor.close()
                            val descendingStatistics = HashMap<Any, Any>()

                            // Store the statistics
                            descendingStatistics["numberOfQuestions"] = q
                            descendingStatistics["numberOfCorrectQuestions"] = cq
                            descendingStatistics["percentageOfCorrectQuestions"] =
                                cq.toFloat() * 100f / q.toFloat()
                            descendingStatistics["averageResponseTime"] = drt
                            itemInversionStatistics["descending"] = descendingStatistics
                        }
                    }
                    // A higher inversion is nested under its number as a string, for example
                    // inversion 2 under "2", next to the root keys. If the root position had no
                    // rows, the item map holds only these nested entries.
                    if (inversion > 0 && itemInversionStatistics !== itemStatistics) {
                        // Subitem statistics we can save it
                        itemStatistics[inversion.toString() + ""] = itemInversionStatistics
                    }
                }
            }
            // The item is stored under its Int id only when at least one pass found questions.
            if (itemStatistics != null) {
                // Item statistics we can save it
                statistics[itemId] = itemStatistics
            }
        }
        return statistics
    }

    /**
     * Builds chart data for one filter made of an optional key, the category flag, the
     * question-type flag, an optional inversion and optional extra SQL. The date range is either
     * given or read from the matching rows. It is cut into days (up to 30), months (up to 24) or
     * years. Element 0 sums the whole range, and every later element holds one span plus its year,
     * month and day.
     */
    fun buildTimeSeries(degree: Int, operation: Int, key: Int, inversion: Int, additionalCondition: String?, startDate: Long, endDate: Long): ArrayList<HashMap<Any, Any>> {
        // The parameters are copied into vars because both dates may be replaced below.
        var startDate = startDate
        var endDate = endDate
        var keySelection = ""
        // A negative key means no key filter.
        if (key >= 0) {
            // Filter on a specific key
            keySelection = StringFormatter.enclose(key, "key = ", " AND ")
        }

        // Same flag choice as buildStatistics: degree 1, and any value not listed, selects
        // isInterval.
        val parameterNameCondition = when {
            degree == 2 -> "$keySelection" + "isChord"
            degree == 3 -> "$keySelection" + "isScale"
            degree == 4 -> "$keySelection" + "isChordDegree"
            else        -> "$keySelection" + "isInterval"
        }

        // Operation 1 selects spelling and 3 selects spelling recognition. Every other value
        // selects recognition.
        var operationCondition = when (operation) {
            1    -> "$parameterNameCondition AND isSpelling"
            3    -> "$parameterNameCondition AND isSpellingRecognition"
            else -> "$parameterNameCondition AND isRecognition"
        }

        // The inversion filter applies only to degrees 2 and 4; a negative inversion means all
        // inversions.
        if ((degree == 2 || degree == 4) && inversion >= 0) {
            operationCondition += " AND inversion = $inversion"
        }

        val statistics = ArrayList<HashMap<Any, Any>>()
        // As in buildStatistics, a null helper fails inside the try and is treated like an open
        // failure.
        val db: SQLiteDatabase = try {
            helper!!.readableDatabase
        } catch (e: Exception) {
            MiscUtils.recordException(e)
            showStatisticsError()
            return statistics
        }

        // Each pair is a half-open span [first, second) in epoch milliseconds.
        val timeSpans = ArrayList<Pair<Long?, Long?>>()
        var sumToLastTimestamp = false
        // Only an exact -1 triggers this. Both dates are then replaced by the MIN and MAX of the
        // matching rows, even if only one of them was -1.
        if (startDate == -1L || endDate == -1L) {
            // No startDate or endDate specified, get the first and last timestamp
            val cursor = db.rawQuery("SELECT MIN(datetime), MAX(datetime) FROM entry WHERE $operationCondition", null)
            if (cursor.moveToFirst()) {
                startDate = cursor.getLong(0)
                endDate = cursor.getLong(1)
            }
            cursor.close()
            // When either value from the lookup is 0 or less, an empty list is returned.
            if (startDate <= 0 || endDate <= 0) {
                // There is no matching data in the db
                return statistics
            }
            // The max datetime is a timestamp and not a day, so the last day has to be added below
            sumToLastTimestamp = true
        }
        // The extra condition is appended after the range lookup, so a range found from the data
        // ignores it. It is raw SQL and is added as given.
        if (!TextUtils.isEmpty(additionalCondition)) {
            // We want to apply a filter to the query
            operationCondition += " AND $additionalCondition"
        }

        // The calendars use the default time zone, so the day boundaries below are local
        // midnights.
        val startCal = GregorianCalendar()
        val endCal = GregorianCalendar()

        // Get dates in local time
        startCal.timeInMillis = startDate
        // Both ends are cut to local midnight so the spans line up with calendar days.
        startCal[Calendar.HOUR_OF_DAY] = 0
        startCal[Calendar.MINUTE] = 0
        startCal[Calendar.SECOND] = 0
        startCal[Calendar.MILLISECOND] = 0
        endCal.timeInMillis = endDate
        endCal[Calendar.HOUR_OF_DAY] = 0
        endCal[Calendar.MINUTE] = 0
        endCal[Calendar.SECOND] = 0
        endCal[Calendar.MILLISECOND] = 0

        // Example: if MAX falls at 14:30 on some day, endCal first drops to that day's midnight
        // and then moves to the next midnight, so the last day's rows fall before the exclusive
        // end. endDate is updated too because the last month or year span ends there.
        if (sumToLastTimestamp) {
            // We are using the max timestamp and (above) set it to 00:00, so we have to set the timestamp
            // to the next day in order to include this last day as well
            endCal.add(Calendar.DATE, 1)
            endDate = endCal.timeInMillis
        }

        // Calculate distance in days
        val dayDistance = Math.round((endCal.timeInMillis - startCal.timeInMillis) / (1000.0 * 60 * 60 * 24))
            .toInt()

        // dayDistance is rounded because a clock change makes a day 23 or 25 hours long: five days
        // that include a 23-hour day are 119/24 ≈ 4.96 days, which rounds to 5. The two flags
        // record which date fields are later set to -1.
        var usingMonths = false
        var usingYears = false
        // At most 30 days gives one span per day. A distance of 0 gives no spans, so the list
        // comes back empty.
        if (dayDistance <= 30) {
            for (i in 0 until dayDistance) {
                // endCal is reused as scratch space for each span's end.
                endCal.timeInMillis = startCal.timeInMillis
                endCal.add(Calendar.DATE, 1)
                timeSpans.add(
                    Pair(
                        startCal.timeInMillis,
                        endCal.timeInMillis
                    )
                )
                startCal.add(Calendar.DATE, 1)
            }
        } else {
            // Whole months come from the difference of year*12+month.
            var monthDistance = endCal[Calendar.YEAR] * 12 + endCal[Calendar.MONTH] - (startCal[Calendar.YEAR] * 12 + startCal[Calendar.MONTH])
            // A range that ends after the 1st of its last month counts that month too. Example:
            // starting in January and ending on the 10th of April gives 3 + 1 = 4 spans; ending on
            // the 1st of April gives 3.
            if (endCal[Calendar.DAY_OF_MONTH] > 1) {
                // We have more than 1 month if the last month has at least 1 day of this month
                monthDistance++
            }
            // Up to 24 months uses month spans; a longer range uses years.
            if (monthDistance <= 24) {
                // We are using months instead of days
                usingMonths = true

                // The first span starts at startCal, which may fall mid-month. Middle spans end on
                // the 1st of the next month, and the last span ends at endDate rather than on a
                // month boundary.
                for (i in 0 until monthDistance) {
                    endCal.timeInMillis = startCal.timeInMillis
                    endCal[Calendar.DAY_OF_MONTH] = 1
                    endCal.add(Calendar.MONTH, 1)
                    timeSpans.add(
                        Pair(
                            startCal.timeInMillis,
                            if (i == monthDistance - 1) endDate else endCal.timeInMillis
                        )
                    )
                    // Adding a month before setting the day to 1 makes every span after the first
                    // start on the 1st.
                    startCal.add(Calendar.MONTH, 1)
                    startCal[Calendar.DAY_OF_MONTH] = 1
                }
            } else {
                // Whole years come from the difference of the year fields.
                var yearDistance = endCal[Calendar.YEAR] - startCal[Calendar.YEAR]
                // An end after January 1 adds the partial final year.
                if (endCal[Calendar.MONTH] > 0 || endCal[Calendar.DAY_OF_MONTH] > 1) {
                    // We have more than 1 year if the last year has at least 1 day of this year
                    yearDistance++
                }

                usingYears = true
                // Same pattern as months, with boundaries on January 1 (month 0, day 1). The last
                // span again ends at endDate.
                for (i in 0 until yearDistance) {
                    endCal.timeInMillis = startCal.timeInMillis
                    endCal[Calendar.DAY_OF_MONTH] = 1
                    endCal[Calendar.MONTH] = 0
                    endCal.add(Calendar.YEAR, 1)
                    timeSpans.add(
                        Pair(
                            startCal.timeInMillis,
                            if (i == yearDistance - 1) endDate else endCal.timeInMillis
                        )
                    )
                    startCal.add(Calendar.YEAR, 1)
                    startCal[Calendar.DAY_OF_MONTH] = 1
                    startCal[Calendar.MONTH] = 0
                }
            }
        }
        // When there are spans, a total span is put at index 0. It starts where the first span
        // starts and ends at the second value of the pair StringUtils.getFromEnd returns.
        if (!timeSpans.isEmpty()) {
            // Add an extra first element covering the whole plotted range
            timeSpans.add(
                0,
                Pair<Long?, Long?>(
                    timeSpans[0].first,
                    (StringUtils.getFromEnd(timeSpans, 1) as Pair<*, *>).second as Long?
                )
            )
        }
        // Each span costs one COUNT query, plus two more when it has questions.
        val iter = timeSpans.iterator()
        while (iter.hasNext()) {
            val pair = iter.next()
            // The bounds are half-open, so a row exactly on a boundary counts only in the later
            // span.
            val dateCondition = "dateTime >= " + pair.first + " AND dateTime < " + pair.second

            // Count all the questions in this time span
            var cursor: Cursor = db.rawQuery(
                "SELECT COUNT(*) FROM entry WHERE $operationCondition AND $dateCondition",
                null
            )
            var numberOfQuestions = 0
            if (cursor.moveToFirst()) {
                numberOfQuestions = cursor.getInt(0)
            }
            cursor.close()

            // Count the correct questions
            var correctQuestions = 0
            // A span with no questions keeps zeros, skips the other two queries and gets 0f as its
            // percentage.
            var averageResponseTime = 0
            if (numberOfQuestions > 0) {
                cursor = db.rawQuery(
                    "SELECT COUNT(*) FROM entry WHERE $operationCondition AND isCorrect AND $dateCondition",
                    null
                )
                correctQuestions = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                cursor.close()
                cursor = db.rawQuery(
                    "SELECT AVG(responseTime) FROM entry WHERE $operationCondition AND responseTime >= 0 AND $dateCondition",
                    null
                )
                averageResponseTime = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                cursor.close()
            }
            val dataPoint = HashMap<Any, Any>()
            dataPoint["numberOfQuestions"] = numberOfQuestions
            dataPoint["numberOfCorrectQuestions"] = correctQuestions
            dataPoint["percentageOfCorrectQuestions"] =
                if (numberOfQuestions == 0) 0f else correctQuestions.toFloat() * 100f / numberOfQuestions.toFloat()
            dataPoint["averageResponseTime"] = averageResponseTime

            // statistics is empty only on the first pass, so the total element gets no year, month
            // or day. Every later element carries its own start date, and its month is 0-based as
            // Calendar gives it.
            if (!statistics.isEmpty()) {
                startCal.timeInMillis = pair.first!!
                dataPoint["year"] = startCal[Calendar.YEAR]
                // -1 marks a field that does not apply: the month in year mode, and the day in
                // month or year mode.
                dataPoint["month"] = if (usingYears) -1 else startCal[Calendar.MONTH]
                dataPoint["day"] = if (usingMonths || usingYears) -1 else startCal[Calendar.DAY_OF_MONTH]
            }
            statistics.add(dataPoint)
        }
        return statistics
    }

    /**
     * Replaces the app's GlobalStats.db with the bytes read from uri. The helper's connection is
     * closed before the file is overwritten. Returns false only on IOException.
     */
    fun importDatabase(context: Context, uri: Uri): Boolean {
        Log.i("GlobalStatsDb", "Importing database from " + uri.path)
        try {
            // Opened read-only, because the source is only copied.
            val descriptor: ParcelFileDescriptor? = context.contentResolver.openFileDescriptor(uri, "r")
            // A null descriptor throws NullPointerException here, which is not the IOException
            // caught below, so it leaves the method.
            Objects.requireNonNull(descriptor)
            descriptor!!.use {
                val fileDescriptor: FileDescriptor = descriptor.fileDescriptor
                // The target is the live database file. FileOutputStream truncates it before the
                // copy.
                val path = context.getDatabasePath("GlobalStats.db").path
                val file = File(path)
                FileInputStream(fileDescriptor).use { stream ->
                    // Close the open connection before the live file is overwritten
                    helper?.close()
                    FileOutputStream(file).use { stream1 ->
                        val channel: FileChannel = stream.channel
                        val channel1: FileChannel? = stream1.channel
                        // Copies from position 0 for the full size of the source.
                        channel.transferTo(0L, channel.size(), channel1)
                        channel.close()
                        if (channel1 != null) {
                            channel1.close()
                        }
                        stream.close()
                        stream1.close()
                    }
                }
            }
        } catch (e: IOException) {
            // Only a message is logged. If the failure came after helper.close(), the old
            // connection stays closed.
            Log.e("GlobalStatsDb", "importDatabase(): IOException.")
            return false
        }
        // Opens the imported file once through the helper and closes that connection, so the next
        // query opens the new data afresh. This is skipped when helper is null.
        helper?.writableDatabase?.close()
        return true
    }
}
