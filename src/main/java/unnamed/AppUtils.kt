/*
 * Helpers shared across the app for moving and deleting files, rounding numbers, breaking text
 * into balanced lines, tinting widgets, converting values to org.json types, XOR-and-Base64 string
 * encoding, shaping bitmaps and querying the platform. Most methods are independent and take
 * everything they need as arguments. The only shared state is a few mutable fields that remember
 * the result of a reflective lookup or a failed platform call, so each lookup runs at most once
 * and later calls reuse it. xorEncode and xorWithKey form a pair: with the same key, xorWithKey
 * reverses xorEncode.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.provider.Settings
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.TintableBackgroundView
import com.afollestad.materialdialogs.util.DialogUtils
import com.nostra13.universalimageloader.utils.L

import com.zalberio.completeeartrainer.R
import org.json.JSONArray
import org.json.JSONObject

import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.ServiceConfigurationError
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.pow

object AppUtils {

    val lock = Any()

    // Full property names; the short form of each is at the same index in propertyShortNames
    val propertyNames = arrayOf("firebase_last_notification", "first_open_time", "first_visit_time",
            "last_deep_link_referrer", "user_id", "last_advertising_id_reset", "first_open_after_install",
            "lifetime_user_engagement", "session_user_engagement", "non_personalized_ads", "ga_session_number",
            "ga_session_id", "last_gclid", "session_number", "session_id")

    /**
     * Both arrays have fifteen entries, and index i pairs a full name with its short form; the
     * short forms at indices 10 and 13, and at 11 and 14, are equal, so two full names map to each
     * of those short names.
     */
    val propertyShortNames = arrayOf("_ln", "_fot", "_fvt", "_ldl", "_id", "_lair", "_fi", "_lte", "_se", "_npa",
            "_sno", "_sid", "_lgclid", "_sno", "_sid")

    /**
     * Moves a file by copying it and then deleting the source.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyFile(sourcePath: String, targetPath: String) {
        val source = File(sourcePath)
        val target = File(targetPath)
        FileInputStream(source).use { fis ->
            FileOutputStream(target).use { fos ->
                val sourceFileChannel: FileChannel = fis.channel
                val targetFileChannel: FileChannel? = fos.channel
                // transferTo is handed the whole source size, starting at offset 0, in a single
                // call; the explicit closes that follow run again when use exits, which is
                // harmless for streams and channels.
                sourceFileChannel.transferTo(0, sourceFileChannel.size(), targetFileChannel)
                sourceFileChannel.close()
                targetFileChannel?.close()
                fis.close()
                fos.close()
            }
        }
        // The source is deleted only if every copy step returned without throwing, so an
        // IOException leaves the source in place; the Boolean result of delete is ignored.
        source.delete()
    }

    /**
     * Moves all files accepted by the filter from one directory to another (ignores directories).
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyFiles(fromDir: File, toDir: File) {
        // The filter keeps only regular files, and listFiles returns null when fromDir is missing
        // or cannot be read, in which case nothing is moved.
        val files = fromDir.listFiles(FileFilter { it.isFile })
        if (files != null) {
            for (f in files) {
                if (!f.isDirectory) {
                    // Each target is toDir's path plus "/" plus the same name, and
                    // FileOutputStream truncates any existing file there, so same-named files in
                    // toDir are overwritten.
                    copyFile(f.path, toDir.path + "/" + f.name)
                }
            }
        }
    }

    /**
     * Deletes all files of a directory whose name matches the regular expression suffix (ignores
     * directories).
     */
    @JvmStatic
    fun deleteFilesWithSuffix(dir: File, suffix: String) {
        // The suffix is treated as a regular expression that must match the whole name, for
        // example ".*\\.tmp" selects "a.tmp" but not "a.tmp.bak"; a Regex is compiled for every
        // entry listed.
        val files = dir.listFiles(FilenameFilter { _, name -> name.matches(Regex(suffix)) })
        if (files != null) {
            for (f in files) {
                if (!f.isDirectory) {
                    f.delete()
                }
            }
        }
    }

    /**
     * Rounds a double to n decimal places, e.g. 1.23 to 1 decimal gives 1.2, 1.6 to 0 decimals
     * gives 2
     */
    @JvmStatic
    fun roundTo(value: Double, precision: Int): Double {
        val scale: Long
        if (precision >= 0) {
            // For example, value 2.345 with precision 2 gives scale 100, Math.round(234.5) = 235,
            // and the result is 2.35; precision 0 gives scale 1.
            scale = 10.0.pow(precision.toDouble()).toLong()
            return Math.round(value * scale) / scale.toDouble()
        } else {
            // Negative precision is rejected.
            throw IllegalArgumentException("Negative precision: $precision")
        }
    }

    var mOverlapAnchorField: Field? = null
    var mOverlapAnchorFieldResolved = false
    @JvmStatic
    fun setOverlapAnchor(popupWindow: PopupWindow, overlapAnchor: Boolean) {
        // From API 23 the public setter exists; older versions reach the private mOverlapAnchor
        // field of PopupWindow through reflection.
        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.overlapAnchor = overlapAnchor
            return
        }
        // The field lookup runs once per process: the resolved flag is set even when the lookup
        // fails, so a missing field is not searched for again and later calls do nothing.
        if (!mOverlapAnchorFieldResolved) {
            try {
                mOverlapAnchorField = PopupWindow::class.java.getDeclaredField("mOverlapAnchor")
                mOverlapAnchorField!!.isAccessible = true
            } catch (e: NoSuchFieldException) {
                Log.i("PopupWindowCompatApi21", "Could not fetch mOverlapAnchor field from PopupWindow", e)
            }
            mOverlapAnchorFieldResolved = true
        }
        if (mOverlapAnchorField != null) {
            try {
                // Field.set on the cached field writes the Boolean into this popup instance; an
                // access failure is only logged.
                mOverlapAnchorField!![popupWindow] = overlapAnchor
            } catch (e: IllegalAccessException) {
                Log.i("PopupWindowCompatApi21", "Could not set overlap anchor field in PopupWindow", e)
            }
        }
    }

    @JvmStatic
    fun tintCheckBox(checkBox: CheckBox, color: Int) {
        // The disabled color is black or white at 30% alpha, picked against the darkness of the
        // theme's primary text color, so it contrasts with that text.
        val textColor = DialogUtils.resolveColor(
            checkBox.context, android.R.attr.textColorPrimary, 0
        )
        val defColor = DialogUtils.adjustAlpha(
            if (DialogUtils.isColorDark(textColor)) Color.BLACK else Color.WHITE, 0.3f
        )
        // Four state sets in this order: enabled and unchecked, enabled and checked, disabled and
        // unchecked, disabled and checked; each maps to the color at the same index in colors.
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked), intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked), intArrayOf(-android.R.attr.state_enabled, -android.R.attr.state_checked), intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_checked))
        // Enabled unchecked boxes use the theme's colorControlNormal, enabled checked boxes use
        // the given color, and both disabled states share defColor.
        val colors = intArrayOf(DialogUtils.resolveColor(checkBox.context, R.attr.colorControlNormal, 0), color, defColor, defColor)
        val checkboxColorStateList = ColorStateList(states, colors)
        // From API 22 the button tint list is applied directly; earlier versions load the check
        // drawable, wrap it with DrawableCompat and set it as the button drawable so the tint list
        // takes effect.
        if (Build.VERSION.SDK_INT >= 22) {
            checkBox.buttonTintList = checkboxColorStateList
        } else {
            val nd: Drawable = DrawableCompat.wrap(DrawableLoader.load(checkBox.context, R.drawable.abc_btn_check_material))
            DrawableCompat.setTintList(nd, checkboxColorStateList)
            checkBox.buttonDrawable = nd
        }
    }

    /**
     * Tints the edittext to the passed color.
     *
     * @param editText Which view to tint.
     * @param color    Which color to tint.
     */
    @JvmStatic
    fun tintEditText(editText: EditText?, color: Int) {
        // A ColorStateList uses the first state set that matches: disabled fields and fields
        // neither pressed nor focused get colorControlNormal, and the empty set, which matches any
        // state, must come last so only pressed or focused fields get the given color.
        val editTexBackgroundTintList = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_pressed, -android.R.attr.state_focused), intArrayOf()), intArrayOf(DialogUtils.resolveColor(editText!!.context, R.attr.colorControlNormal, 0), DialogUtils.resolveColor(editText.context, R.attr.colorControlNormal, 0), color))
        // AppCompat views accept the tint through TintableBackgroundView; other EditTexts fall
        // back to the platform backgroundTintList property.
        if (editText is TintableBackgroundView) {
            (editText as TintableBackgroundView).setSupportBackgroundTintList(editTexBackgroundTintList)
        } else {
            editText.backgroundTintList = editTexBackgroundTintList
        }
        // Cursor tinting reads private TextView and Editor fields by reflection; when any field is
        // absent the exception is caught and the background tint already applied stays in effect.
        try {
            // Get the cursor resource id
            val drawableResId: Int
            val drawableResField = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            drawableResField.isAccessible = true
            drawableResId = drawableResField.getInt(editText)

            // Get the editor
            val editorField = TextView::class.java.getDeclaredField("mEditor")
            editorField.isAccessible = true

            val editor = editorField[editText]!!

            // Get the drawable and set a color filter
            val drawableField = editor.javaClass.getDeclaredField("mCursorDrawable")
            drawableField.isAccessible = true
            // Two separately loaded drawables are stored in the editor's cursor drawable array,
            // each tinted with SRC_IN so only the cursor's own pixels take the color.
            val drawables = arrayOf(DrawableLoader.load(editText.context, drawableResId), DrawableLoader.load(editText.context, drawableResId))
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN)
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN)
            drawableField[editor] = drawables
        } catch (ex: NoSuchFieldException) {
            Log.d("MDTintHelper", "Device issue with cursor tinting: " + ex.message)
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    var mSetWindowLayoutTypeMethod: Method? = null
    var mSetWindowLayoutTypeMethodAttempted = false
    @JvmStatic
    fun setWindowLayoutType(popupWindow: PopupWindow, layoutType: Int) {
        // Same pattern as setOverlapAnchor: from API 23 the public setter is used, otherwise a
        // private setWindowLayoutType method is looked up once, cached, and invoked, with every
        // reflective failure ignored.
        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.windowLayoutType = layoutType
        } else {
            if (!mSetWindowLayoutTypeMethodAttempted) {
                try {
                    mSetWindowLayoutTypeMethod = PopupWindow::class.java.getDeclaredMethod("setWindowLayoutType", Int::class.javaPrimitiveType)
                    mSetWindowLayoutTypeMethod!!.isAccessible = true
                } catch (e: Exception) {
                    // Reflection method fetch failed. Oh well.
                }
                mSetWindowLayoutTypeMethodAttempted = true
            }
            if (mSetWindowLayoutTypeMethod != null) {
                try {
                    mSetWindowLayoutTypeMethod!!.invoke(popupWindow, layoutType)
                } catch (e: Exception) {
                    // Reflection call failed, eat the exception
                }
            }
        }
    }

    /**
     * Turns up to lines - 1 spaces in ssb into line breaks so the resulting lines are close in
     * length, and returns the same builder; with lines of 1 or less it is returned unchanged.
     */
    @JvmStatic
    fun balanceLines(ssb: SpannableStringBuilder, lines: Int): SpannableStringBuilder {
        if (lines > 1) {
            var lineLength = 0
            var nextLineLength = 0
            val str = ssb.toString()
            var position = 0
            var prevConfigAvgLineLength = -1
            // On the first pass this is the full text length; later passes set it to the length
            // left after the previous break, so the remaining text is treated as the text to be
            // split.
            var nextLineStartsAt = str.length
            for (line in 1..lines - 1) {
                if (nextLineLength != 0) {
                    nextLineStartsAt = nextLineLength
                }
                position = lineLength
                var done = false
                lineLength = 0
                nextLineLength = 0
                while (!done) {
                    // Each candidate break is the next space after position; if no space is found
                    // before any candidate was accepted, no further breaks are possible and the
                    // builder is returned with the breaks made so far.
                    position = str.indexOf(" ", position + 1)
                    if (position == -1) {
                        if (lineLength == 0 && nextLineLength == 0) {
                            // No more line breaks possible
                            return ssb
                        }
                        break
                    }
                    // currentPositionLineLength is the length of the line if broken at this space,
                    // counted from the character after the previous break, and
                    // currentPositionNextLineLength is what would remain after it.
                    val currentPositionLineLength = position - prevConfigAvgLineLength - 1
                    val currentPositionNextLineLength = nextLineStartsAt - 1 - currentPositionLineLength
                    if (lineLength == 0 && nextLineLength == 0) {
                        lineLength = currentPositionLineLength
                        nextLineLength = currentPositionNextLineLength
                    } else {
                        // linesTotal counts the lines still to be produced, so the ideal split has
                        // the remainder about (linesTotal - 1) times as long as this line; the
                        // first candidate is always accepted and later ones only while they bring
                        // the two closer.
                        val linesTotal = lines - line + 1
                        val prevConfigDiff = Math.abs((linesTotal - 1) * lineLength - nextLineLength)
                        val currentPositionDiff = Math.abs((linesTotal - 1) * currentPositionLineLength - currentPositionNextLineLength)
                        // The scan stops at the first space that does not improve the balance. For
                        // "aa bb cc dd" and two lines: the space at 2 gives 2 and 8 (diff 6), the
                        // space at 5 gives 5 and 5 (diff 0), and the space at 8 gives 8 and 2
                        // (diff 6), so index 5 is chosen and the result is "aa bb\ncc dd".
                        if (prevConfigDiff > currentPositionDiff) {
                            lineLength = currentPositionLineLength
                            nextLineLength = currentPositionNextLineLength
                        } else {
                            done = true
                        }
                    }
                }
                // prevConfigAvgLineLength becomes the index of the chosen space; deleting one
                // character and inserting one keeps every index in ssb aligned with the copy in
                // str.
                prevConfigAvgLineLength = prevConfigAvgLineLength + lineLength + 1
                ssb.delete(prevConfigAvgLineLength, prevConfigAvgLineLength + 1)
                ssb.insert(prevConfigAvgLineLength, "\n")
            }
        }
        return ssb
    }

    /**
     * Wraps input into lines no longer than len where possible, trying three layouts and returning
     * the one whose line count is nearest to noOfLines.
     */
    @JvmStatic
    fun wrapText(len: Int, noOfLines: Int, input: String): String {
        var input = input

        // return short input unchanged
        input = input.trim { it <= ' ' }
        if (input.length <= len) {
            return input
        }
        // split into words
        val words = input.split(" ".toRegex()).toTypedArray()
        val n = words.size
        // length of each word
        val wordLen = IntArray(n)
        for (i in 0 until n) {
            wordLen[i] = words[i].length
        }
        var l = 0 // Length of current line
        var lines = 0 // How many lines we have

        val lineLenA = IntArray(n)
        run {
            var i = 0
            // Layout A is plain greedy filling. Lengths count the single spaces between words on a
            // line, and gap drops to 0 for the first word of each new line, so the stored lengths
            // can be used as substring lengths into input.
            while (i < n) {
                var gap = if (i == 0) 0 else 1
                // The l > 0 check lets a word longer than len sit alone on its line rather than
                // loop, so such a line exceeds len.
                if (l > 0 && l + wordLen[i] + gap > len) {
                    lineLenA[lines] = l
                    l = 0
                    lines++
                    gap--
                }
                l += wordLen[i] + gap
                i++
            }
        }
        lineLenA[lines] = l
        if (l > 0) {
            lines++
        }

        // Greedy again, but no line may be longer than the one before
        l = 0
        var lines2 = 0
        val lineLenB = IntArray(n)
        var i = 0
        while (i < n) {
            var gap = if (i == 0) 0 else 1
            // Layout B fills greedily too, but every line after the first is limited to the length
            // of the line before it, so lines tend to shorten from top to bottom.
            if (l > 0 && l + wordLen[i] + gap > (if (lines2 == 0) len else lineLenB[lines2 - 1])) {
                lineLenB[lines2] = l
                l = 0
                lines2++
                gap--
            }
            l += wordLen[i] + gap
            i++
        }
        lineLenB[lines2] = l
        if (l > 0) {
            lines2++
        }

        // Or we could also do greedy from the end
        l = 0
        var lines3 = 0
        val lineLenC = IntArray(n)
        i = n - 1
        // Layout C fills from the last word backwards, with the same shrinking limit, so
        // lineLenC[0] is the bottom line and lines tend to grow from top to bottom.
        while (i >= 0) {
            var gap = if (i == n - 1) 0 else 1
            if (l > 0 && l + wordLen[i] + gap > (if (lines3 == 0) len else lineLenC[lines3 - 1])) {
                lineLenC[lines3] = l
                l = 0
                lines3++
                gap--
            }
            l += wordLen[i] + gap
            i--
        }
        lineLenC[lines3] = l
        if (l > 0) {
            lines3++
        }

        // B is accepted only if its stored lengths never increase; an overlong word can break that
        // and makes B score -666. The zero entries after the last line never exceed the entry
        // before them.
        var isFirstBetter = true
        if (lines2 > 1) {
            for (k in 1 until n) {
                if (lineLenB[k] > lineLenB[k - 1]) {
                    isFirstBetter = false
                    break
                }
            }
        }

        var isSecondBetter = true
        if (lines3 > 1) {
            for (k in 1 until n) {
                if (lineLenC[k] > lineLenC[k - 1]) {
                    isSecondBetter = false
                    break
                }
            }
        }

        // Each score is minus the distance between a layout's line count and noOfLines, so 0 is
        // best, and -666 excludes a layout that failed its shape check.
        val firstScore = if (isFirstBetter) -Math.abs(lines2 - noOfLines) else -666
        val secondScore = if (isSecondBetter) -Math.abs(lines3 - noOfLines) else -666
        val greedyScore = -Math.abs(lines - noOfLines)

        // Ties favor B (type 2), then C (type 1), then A (type 0). For wrapText(10, 2, "one two
        // three four"): A gives [7, 10], B gives [7, 5, 4] and scores -1, C gives [10, 7] read
        // bottom up, and A and C both score 0, so C wins.
        val type = if (firstScore >= secondScore && firstScore >= greedyScore) 2 else if (secondScore >= firstScore && secondScore >= greedyScore) 1 else 0

        var datA = lineLenA
        if (type != 0) {
            datA = if (type == 1) lineLenC else lineLenB
            lines = if (type == 1) lines3 else lines2
        }

        l = 0
        val sb = StringBuilder()
        for (i in 0 until lines) {
            // C's lengths are stored bottom line first, so they are read in reverse; in the
            // example the output is "one two\nthree four".
            val cur = if (type == 1) datA[lines - 1 - i] else datA[i]
            sb.append(input.substring(l, l + cur))
            if (i != lines - 1) {
                    sb.append("\n")
            }
            // Skipping cur + 1 moves past the line and the single space that was replaced by the
            // line break.
            l += cur + 1
        }
        return sb.toString()
    }

    /**
     * Set to false after the first NoSuchMethodError, so later calls on older platforms skip the
     * call entirely.
     */
    var groupDisallowSupported = true
    @JvmStatic
    fun setDisallowIntercept(group: ViewGroup, disallowIntercept: Boolean) {
        // Despite the intercept flag's name, the call made is ViewGroup.suppressLayout, which is
        // public from API 29; below that it is attempted once and abandoned if the method is
        // absent.
        if (Build.VERSION.SDK_INT >= 29) {
            group.suppressLayout(disallowIntercept)
        } else {
            if (groupDisallowSupported) {
                try {
                    group.suppressLayout(disallowIntercept)
                } catch (e: NoSuchMethodError) {
                    groupDisallowSupported = false
                }
            }
        }
    }

    @JvmStatic
    fun underline(textView: TextView) {
        // The span covers the whole text with flags 0; any earlier spans are kept because
        // SpannableString copies them from the current text.
        val content = SpannableString(textView.text)
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        textView.text = content
    }

    /**
     * Converts to an org.json value (JSONObject.NULL, String, Double, Boolean, JSONObject, JSONArray).
     * Int and Long are widened to Double, so Longs beyond 2^53 lose precision. Other types such as
     * Float return null after the error is logged.
     */
    @JvmStatic
    fun toJsonValue(src: Any?): Any? {
        return if (src == null) {
            JSONObject.NULL
        } else if (src is String) {
            src
        } else if (src is Double) {
            src
        } else if (src is Long) {
            src.toDouble()
        } else if (src is Int) {
            src.toDouble()
        } else if (src is Boolean) {
            src
        } else if (src is Map<*, *>) {
            val map = JSONObject()
            // Entries with a null key are skipped, non-String keys are stored under their
            // toString(), and values are converted recursively, so nested maps and lists become
            // nested JSONObject and JSONArray instances.
            for ((key, value) in src) {
                val converted = toJsonValue(value)
                if (key != null) {
                    map.put(if (key is String) key else key.toString(), converted)
                }
            }
            map
        } else if (src is List<*>) {
            val list = JSONArray()
            for (value in src) {
                // Putting at index length() appends, keeping the list's order; a null element
                // becomes JSONObject.NULL through the recursive call.
                list.put(list.length(), toJsonValue(value))
            }
            list
        } else {
            Logger2.argumentError("Invalid value type")
            null
        }
    }

    @JvmStatic
    suspend fun collectSuspending(items: List<*>, flow: suspend (List<*>, MutableList<suspend () -> Unit>) -> Unit) {
        val tasks = ArrayList<suspend () -> Unit>()
        // Only the tasks present in the list once flow returns are run, one at a time and in
        // order.
        flow(items, tasks)

        // Run every collected task; the first failure is rethrown with the later ones suppressed
        var taskError: Throwable? = null
        // A failing task does not stop the loop, so every collected task runs even after an
        // earlier one has thrown.
        for (task in tasks) {
            try {
                task.invoke()
            } catch (it: Throwable) {
                if (taskError == null) {
                    taskError = it
                } else {
                    taskError.addSuppressed(it)
                }
            }
        }

        if (taskError != null) {
            throw taskError
        }
    }

    @JvmStatic
    fun <T> addRepeated(first: MutableList<T>, by: MutableList<T>, element: T, counter: Int) {
        // The element is added once to first and counter times to by; a counter of 0 or less adds
        // nothing to by.
        first.add(element)
        for (i in 0 until counter) {
            by.add(element)
        }
    }

    @JvmStatic
    fun tintImage(image :ImageView?, color: Int) {
        if (image == null) return;
        image.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    @JvmStatic
    fun darken(color: Int, factor: Float): Int {
        // Each channel is scaled and truncated, and Color.rgb makes the result fully opaque
        // whatever the input alpha was: 0xFF8040 with factor 0.5 gives red 127, green 64, blue 32.
        return Color.rgb((Color.red(color) * factor).toInt(), (Color.green(color) * factor).toInt(), (Color.blue(color) * factor).toInt())
    }

    @JvmStatic
    fun makeDirectories(path: String) {
        val dir = File(path)
        // mkdirs also creates missing parents; a failure is not reported to the caller.
        if (!dir.exists() && !dir.mkdirs()) {
            dir.exists()
        }
    }

    @JvmStatic
    fun xorWithKey(input: String?, key: CharArray): String? {
        if (input == null) {
            return null
        }
        // Base64 is decoded with NO_WRAP and the bytes are turned into characters with the
        // platform default charset before XOR.
        val inputArray = String(Base64.decode(input, Base64.NO_WRAP)).toCharArray()
        val inputSize = inputArray.size
        val output = CharArray(inputArray.size)
        val keySize = key.size
        for (i in 0 until inputSize) {
            // The key repeats over the input: with a three-character key, character 4 is combined
            // with key[1]. XOR is its own inverse, which lets this undo xorEncode with the same
            // key.
            output[i] = (inputArray[i].code xor key[i % keySize].code).toChar()
        }
        return String(output)
    }

    @JvmStatic
    fun deleteRecursively(fileOrDirectory: File) {
        // Children are removed first because File.delete fails on a directory that still has
        // entries; listFiles may return null for an unreadable directory, which then stays.
        if (fileOrDirectory.isDirectory) {
            val children = fileOrDirectory.listFiles()
            if (children != null) {
                for (child in children) {
                    deleteRecursively(child)
                }
            }
        }
        fileOrDirectory.delete()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun downloadFile(url: String, path: String) {
        val f = File(path)
        if (f.exists()) {
            f.delete()
        }
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        var urlConnection: HttpURLConnection? = null
        try {
            val mURL = URL(url)
            urlConnection = mURL.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.connect()
            val response = urlConnection.responseCode
            // Only HTTP 200 is accepted; any other status throws IOException before the output
            // file is created, so an older file at path, already deleted above, is not replaced.
            if (response != HttpURLConnection.HTTP_OK) {
                throw IOException("Response code is $response")
            }
            inputStream = urlConnection.inputStream
            outputStream = FileOutputStream(path, false)
            val buffer = ByteArray(1024)
            var count: Int
            // Bytes are copied in 1024-byte chunks until read returns -1 at end of stream.
            do {
                count = inputStream.read(buffer)
                if (count > 0) {
                    outputStream.write(buffer, 0, count)
                }
            } while (count > 0)
            outputStream.close()
            inputStream.close()
        } finally {
            // The finally block closes everything again and ignores errors, so cleanup also runs
            // when an exception ends the download early; closing an already closed stream here is
            // harmless.
            try {
                if (inputStream != null) {
                    inputStream.close()
                }
            } catch (e: Exception) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close()
                }
            } catch (e: Exception) {
            }
            try {
                urlConnection?.disconnect()
            } catch (e: Exception) {
            }
        }
    }

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int {
        // densityDpi divided by the 160 dpi baseline gives the scale, so 8 dp at 480 dpi is 8 * 3
        // = 24 px, rounded to the nearest integer.
        return Math.round(dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT))
    }

    @JvmStatic
    fun xorEncode(input: String?, key: CharArray): String? {
        if (input == null) {
            return null
        }
        val inputArray = input.toCharArray()
        val inputSize = inputArray.size
        val output = CharArray(inputArray.size)
        val keySize = key.size
        for (i in 0 until inputSize) {
            output[i] = (inputArray[i].code xor key[i % keySize].code).toChar()
        }
        // The XORed characters are encoded to bytes with the platform default charset and then to
        // Base64 without line breaks, the form xorWithKey decodes.
        return Base64.encodeToString(String(output).toByteArray(), Base64.NO_WRAP)
    }

    @JvmStatic
    fun getDiskCacheDir(context: Context, uniqueName: Boolean): File {
        var isExternalMemoryAvailable: File? = null
        var externalStorageState = ""
        try {
            // If reading the storage state throws, the state stays empty, which never equals
            // MEDIA_MOUNTED, so the external branch is skipped.
            externalStorageState = Environment.getExternalStorageState()
        } catch (e: NullPointerException) {
        } catch (e: IncompatibleClassChangeError) {
        }
        // The external Android/data/<package>/cache folder is used only when uniqueName is true,
        // storage is mounted and the app holds WRITE_EXTERNAL_STORAGE.
        if (uniqueName && Environment.MEDIA_MOUNTED == externalStorageState && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val dataFolder = File(File(Environment.getExternalStorageDirectory(), "Android"), "data")
            val cacheFolder = File(File(dataFolder, context.packageName), "cache")
            isExternalMemoryAvailable = cacheFolder
            if (!cacheFolder.exists()) {
                if (cacheFolder.mkdirs()) {
                    try {
                        // An empty .nomedia file is created in a newly made folder, which tells
                        // the media scanner to skip the cached files there.
                        File(cacheFolder, ".nomedia").createNewFile()
                    } catch (e: IOException) {
                        L.i("Can't create \".nomedia\" file in application external cache directory")
                    }
                } else {
                    L.w("Unable to create external cache directory")
                    isExternalMemoryAvailable = null
                }
            }
        }
        // Falls back to the app's internal cache directory, and only if that is null to a path
        // built from the package name.
        if (isExternalMemoryAvailable == null) {
            isExternalMemoryAvailable = context.cacheDir
        }
        if (isExternalMemoryAvailable == null) {
            val cacheDirectoryName = "/data/data/" + context.packageName + "/cache/"
            L.w("Can't define system cache directory! '%s' will be used.", cacheDirectoryName)
            isExternalMemoryAvailable = File(cacheDirectoryName)
        }
        return isExternalMemoryAvailable
    }

    @JvmStatic
    fun toCircle(source: Bitmap?): Bitmap? {
        if (source == null) {
            return null
        }
        // The source is center-cropped to a square of the shorter side: a 200x100 bitmap gives
        // size 100, x 50 and y 0.
        val size: Int = Math.min(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.setAntiAlias(true)
        val squareBounds = Rect(0, 0, size, size)
        canvas.drawOval(RectF(squareBounds), paint)
        // The oval is drawn first; SRC_IN then keeps bitmap pixels only where the oval has already
        // been painted, leaving the corners transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(squaredBitmap, squareBounds, squareBounds, paint)
        return bitmap
    }

    @JvmStatic
    fun toHexColor(color: Int): String {
        // The mask drops the alpha byte, so 0xFF336699 becomes "#336699".
        return String.format("#%06X", 0xFFFFFF and color)
    }

    @JvmStatic
    fun formatDate(format: String, timestamp: Long): String {
        // Locale.US keeps digits and month names the same on every device; the default time zone
        // still applies.
        return SimpleDateFormat(format, Locale.US).format(Date(timestamp))
    }

    @JvmStatic
    fun getDeviceName(context: Context): String {
        // From API 25 the user-set device name is used; when it is missing or on older versions,
        // manufacturer, model and product are joined with spaces.
        val name = if (Build.VERSION.SDK_INT >= 25) Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) else null
        return name ?: Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT
    }

    @JvmStatic
    @Throws(ExecutionException::class)
    fun getUninterruptibly(future: Future<*>) {
        var interrupted = false
        try {
            // get is called only on a future that is already done, so it does not block; an
            // interrupt during it just retries, and an ExecutionException from the task propagates
            // to the caller.
            if (future.isDone) {
                while (true) {
                    try {
                        future.get()
                        break
                    } catch (e: InterruptedException) {
                        interrupted = true
                    }
                }
            } else {
                // A future that is not done is reported through Logger2.stateError and is not
                // waited on.
                Logger2.stateError(String.format("Future was expected to be done: %s", future))
            }
        } finally {
            // The interrupt swallowed by the retry loop is restored so callers can still see it.
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }

    @JvmStatic
    fun interpolateClamped(x: Float, scale: Float, xmin: Float, xmax: Float, ymin: Float, ymax: Float): Float {
        // Maps x / scale from [xmin, xmax] onto [ymin, ymax]: with x 150, scale 10, xmin 10, xmax
        // 20, ymin 0 and ymax 100, x / scale is 15 and the result is 50.
        val res = (ymax - ymin) * (x - scale * xmin) / ((xmax - xmin) * scale) + ymin
        // The clamp uses the smaller and larger of ymin and ymax, so it also holds when ymin is
        // greater than ymax.
        return Math.max(Math.min(ymin, ymax), Math.min(Math.max(ymin, ymax), res))
    }

    @JvmStatic
    fun browserIntent(url: String): Intent {
        val shop = Intent()
        shop.action = Intent.ACTION_VIEW
        // CATEGORY_BROWSABLE limits the matching apps to those that accept links from a browser.
        shop.addCategory(Intent.CATEGORY_BROWSABLE)
        shop.data = Uri.parse(url)
        return shop
    }

    @JvmStatic
    fun getOffsetTop(parent: View, view: View): Int {
        return if (view.parent === parent) {
            view.top
        } else view.top + getOffsetTop(parent, view.parent as View)
    }

    @JvmStatic
    fun measureTextWidth(fontSizePx: Int, context: Context, s: String): Int {
        val tv = TextView(context)
        tv.text = s
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx.toFloat())
        // UNSPECIFIED measure specs let the TextView take its natural size, so measuredWidth is
        // the width of s at that pixel size without wrapping to a container.
        tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        return tv.measuredWidth
    }

    @JvmStatic
    fun resolveThemeData(attrId: Int, context: Context): Int {
        val value = TypedValue()
        // The return value of resolveAttribute is ignored; when the attribute is absent the
        // TypedValue keeps its default of 0, and resolveRefs set to true follows references to the
        // final value.
        context.theme.resolveAttribute(attrId, value, true)
        return value.data
    }

    @JvmStatic
    fun resolveThemeResourceId(attrId: Int, context: Context): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attrId, value, true)
        // resourceId is the id of the resource the attribute finally points to, or 0 when the
        // attribute is absent.
        return value.resourceId
    }

    @JvmStatic
    fun getWindowBounds(view: View?): IntArray {
        // The array holds left, top, right and bottom in window coordinates; a null view yields
        // all zeros.
        val windowBounds = intArrayOf(0, 0, 0, 0)
        if (view == null) {
            return windowBounds
        }
        val viewLocationInWindow = intArrayOf(0, 0)
        view.getLocationInWindow(viewLocationInWindow)
        windowBounds[0] = viewLocationInWindow[0]
        windowBounds[1] = viewLocationInWindow[1]
        // Right and bottom are derived from the on-screen position plus the view's width and
        // height, so the bounds are exclusive at those edges.
        windowBounds[2] = windowBounds[0] + view.width
        windowBounds[3] = windowBounds[1] + view.height
        return windowBounds
    }

    @JvmStatic
    val isBlacklistedDevice: Boolean
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // Manufacturers are compared ignoring case; model names are matched by prefix, or
            // exactly ignoring case, against a fixed list, and any match returns true.
            if (manufacturer.equals("Samsung", ignoreCase = true)) {
                if (model.startsWith("SM-J415") || model.startsWith("SM-J610") || model.startsWith("SM-T380") || model.startsWith("SM-T385") || model.startsWith("SM-T387")) return true
            }
            if (model.startsWith("Nokia 2")) {
                return true
            }
            if (manufacturer.equals("LGE", ignoreCase = true)) {
                if (model.equals("LGL322DL", ignoreCase = true)
                        || model.startsWith("LM-X220") || model.equals("LM-X320", ignoreCase = true)
                        || model.startsWith("LM-X410")
                ) {
                    return true
                }
            }
            if (manufacturer.equals("ZTE", ignoreCase = true) && (model.equals("K83CA", ignoreCase = true))) return true
            if (manufacturer.equals("asus", ignoreCase = true) && (model.equals("ASUS_X00RD", ignoreCase = true) || model.equals("ASUS_X00HD", ignoreCase = true))) return true
            return manufacturer.equals("KYOCERA", ignoreCase = true) && model.equals("S2", ignoreCase = true)
        }

    @JvmStatic
    @Suppress("DEPRECATION")
    val isMainThread: Boolean
        get() = if (Build.VERSION.SDK_INT >= 23) Looper.getMainLooper().isCurrentThread else Thread.currentThread() == Looper.getMainLooper().thread

    @JvmStatic
    fun isNetworkConnected(activity: Activity?): Boolean {
        if (activity == null) {
            return false
        }
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE, and the service is taken
        // from the application context.
        val conMan = activity.applicationContext.getSystemService("connectivity") as ConnectivityManager
        val networkInfo: NetworkInfo?
        try {
            // Reading the active network needs ACCESS_NETWORK_STATE; without it a
            // SecurityException is thrown, which is reported as not connected.
            networkInfo = conMan.activeNetworkInfo
        } catch (e: SecurityException) {
            return false
        }
        return networkInfo != null && networkInfo.isConnected
    }
}
