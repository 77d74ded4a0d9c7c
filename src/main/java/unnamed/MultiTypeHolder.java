package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.util.TypedValue;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.AppSection;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Two uses under one name:
 * - the navigation stack (kind 22, NavigationManager.backStack): primary is the list of entries
 *   with the current screen last, secondary the forward entries, history the last screens shown;
 * - the app-wide helper (getInstance(), kind 0): random source, text markup, ids, and the static
 *   helpers for resources, colours, drill start and store/e-mail intents.
 */
public final class MultiTypeHolder {

    /** Kind of the navigation stack. */
    public static final int KIND_BACK_STACK = 22;
    /** Screens kept in history for crash reports. */
    private static final int HISTORY_SIZE = 32;
    /** Easy drills are passed to showDrill/startDrill with this offset (as stored in "lastDrill"). */
    public static final int EASY_DRILL_OFFSET = 6000;
    /** Address that feedback e-mails go to. */
    public static final String SUPPORT_EMAIL = "support@app.example";

    private static MultiTypeHolder instance;

    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object history;
    public final Random random;

    public MultiTypeHolder(int kind) {
        this.kind = kind;
        if (kind == KIND_BACK_STACK) {
            random = null;
            primary = new ArrayList<OverlayState>();
        } else {
            random = new Random();
            primary = random;
        }
        secondary = new ArrayList<>();
        history = new ArrayList<String>();
    }

    public static synchronized MultiTypeHolder getInstance() {
        if (instance == null) {
            instance = new MultiTypeHolder(0);
        }
        return instance;
    }

    // ---- Navigation stack ----

    @SuppressWarnings("unchecked")
    private ArrayList<OverlayState> entries() {
        return (ArrayList<OverlayState>) primary;
    }

    /** The current (top) entry, or null when the stack is empty. */
    public OverlayState peek() {
        ArrayList<OverlayState> list = entries();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Removes and returns the top entry, or null when the stack is empty. */
    public OverlayState pop() {
        ArrayList<OverlayState> list = entries();
        return list.isEmpty() ? null : list.remove(list.size() - 1);
    }

    public void push(OverlayState entry) {
        entries().add(entry);
        @SuppressWarnings("unchecked")
        ArrayList<String> shown = (ArrayList<String>) history;
        shown.add(entry.screen.simpleName);
        if (shown.size() > HISTORY_SIZE) {
            shown.remove(0);
        }
    }

    /** The entry at index from the bottom of the stack (0 = bottom). */
    public OverlayState getEntry(int index) {
        return entries().get(index);
    }

    /** Inserts a new entry for screen at index from the bottom of the stack. */
    public void insertEntry(int index, Screen screen, Bundle args) {
        entries().add(index, new OverlayState(screen, args, false));
    }

    /** Logs the stack, bottom first. */
    public void describeStack() {
        NavigationManager.logNavigation("Navigation stack: " + this);
    }

    @Override
    public String toString() {
        return String.valueOf(primary);
    }

    // ---- Text markup ----

    /**
     * Turns the app's string markup into styled text: accidentals written between brackets
     * ("C[#]", "B[b]", "[##]", "[bb]") become musical symbols, and the part of a chord name written
     * between braces ("C{m7}") is set as a smaller superscript. With isHtml the text is first read
     * as HTML (tags such as <b>, <font>, <p>), and the trailing line breaks HTML leaves are dropped.
     */
    public SpannableStringBuilder formatMarkup(String text, boolean isHtml) {
        if (text == null) {
            return new SpannableStringBuilder();
        }
        SpannableStringBuilder sb;
        if (isHtml) {
            Spanned spanned = Build.VERSION.SDK_INT >= 24
                    ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text);
            sb = new SpannableStringBuilder(spanned);
            while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
                sb.delete(sb.length() - 1, sb.length());
            }
        } else {
            sb = new SpannableStringBuilder(text);
        }
        replaceAccidentals(sb);
        applySuperscripts(sb);
        return sb;
    }

    private static void replaceAccidentals(SpannableStringBuilder sb) {
        int start = indexOf(sb, '[', 0);
        while (start >= 0) {
            int end = indexOf(sb, ']', start + 1);
            if (end < 0) {
                break;
            }
            String symbol = accidentalSymbol(sb.subSequence(start + 1, end).toString());
            if (symbol != null) {
                sb.replace(start, end + 1, symbol);
                start = indexOf(sb, '[', start + symbol.length());
            } else {
                start = indexOf(sb, '[', end + 1);
            }
        }
    }

    private static String accidentalSymbol(String accidental) {
        switch (accidental) {
            case "#":
                return "\u266F";
            case "b":
                return "\u266D";
            case "##":
                return "\uD834\uDD2A";
            case "bb":
                return "\uD834\uDD2B";
            case "n":
                return "\u266E";
            default:
                return null;
        }
    }

    private static void applySuperscripts(SpannableStringBuilder sb) {
        int start = indexOf(sb, '{', 0);
        while (start >= 0) {
            int end = indexOf(sb, '}', start + 1);
            if (end < 0) {
                break;
            }
            sb.delete(end, end + 1);
            sb.delete(start, start + 1);
            int spanEnd = end - 1;
            if (spanEnd > start) {
                sb.setSpan(new SuperscriptSpan(), start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new RelativeSizeSpan(0.7f), start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = indexOf(sb, '{', start);
        }
    }

    private static int indexOf(CharSequence s, char c, int from) {
        for (int i = Math.max(from, 0); i < s.length(); i++) {
            if (s.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    // ---- Ids ----

    /** Seconds since the epoch; timestamp ids are this value times 100 plus two random digits. */
    public static long currentTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    /** A numeric id that grows with time, e.g. "171234567842". */
    public String createTimestampId() {
        return String.valueOf(currentTimestamp() * 100L + random.nextInt(100));
    }

    /** A short random id of 10 letters and digits (custom program and drill ids). */
    public String createShortId() {
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(10);
        for (int i = 0; i < 10; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** A fresh random value for the state parameter of an OAuth authorization request. */
    public String getOAuthState() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
    }

    // ---- Resources ----

    /** The id of the app resource name of the given type ("id", "string", "drawable", ...); 0 if none. */
    public static int getResourceIdByName(String name, String type) {
        Context context = App.instance;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The app string named name, or "" when there is none. */
    public static String getStringByName(String name) {
        int id = getResourceIdByName(name, "string");
        return id == 0 ? "" : App.instance.getString(id);
    }

    /** The colour of theme attribute attrName; fallbackAttr when the first is not defined. */
    private static int resolveColorAttr(Context context, String attrName, String fallbackAttr) {
        TypedValue value = new TypedValue();
        int attr = getResourceIdByName(attrName, "attr");
        if (attr == 0 || !context.getTheme().resolveAttribute(attr, value, true)) {
            attr = getResourceIdByName(fallbackAttr, "attr");
            if (attr == 0 || !context.getTheme().resolveAttribute(attr, value, true)) {
                return 0;
            }
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** Action bar colour of a classic level (1-4). */
    public static int getActionBarLevelColor(int level, Context context) {
        return resolveColorAttr(context, "App_ActionBarLevel" + level + "Color", "App_ActionBarDefaultColor");
    }

    /** Accent colour of a classic level; the action bar colour when the theme has no accent for it. */
    public static int getSecondaryLevelColor(int level, Context context) {
        return resolveColorAttr(context, "App_SecondaryLevel" + level + "Color", "App_ActionBarLevel" + level + "Color");
    }

    /** Action bar colour of an easy chapter. */
    public static int getEasyChapterColor(int chapter, Context context) {
        return resolveColorAttr(context, "App_ActionBarEasyChapter" + chapter + "Color", "App_ActionBarDefaultColor");
    }

    /** Accent colour of an easy chapter; its action bar colour when the theme has no accent for it. */
    public static int getSecondaryEasyChapterColor(int chapter, Context context) {
        return resolveColorAttr(context, "App_SecondaryEasyChapter" + chapter + "Color", "App_ActionBarEasyChapter" + chapter + "Color");
    }

    // ---- Drills ----

    /** The drill type (1-11) of a drill number: easy (+6000), arcade (below 111) or classic. */
    private static int getDrillType(int drillNumber) {
        if (drillNumber > EASY_DRILL_OFFSET) {
            return new EasyDrill(drillNumber - EASY_DRILL_OFFSET).getDrillType();
        } else if (drillNumber < 111) {
            return ArcadeDrill.getDrillType(drillNumber);
        }
        return new DrillNumber(drillNumber).getType();
    }

    /** The drill screen arguments of a drill number (easy drills with the +6000 offset). */
    private static Bundle drillArguments(int drillNumber) {
        Bundle args = new Bundle();
        if (drillNumber > EASY_DRILL_OFFSET) {
            args.putInt("drillNumber", drillNumber - EASY_DRILL_OFFSET);
            args.putBoolean("isAnEasyDrill", true);
        } else {
            args.putInt("drillNumber", drillNumber);
        }
        return args;
    }

    /** Opens the drill screen of drillNumber after popping popAmount entries (easy drills +6000). */
    public static void showDrill(int drillNumber, int popAmount, String uuid) {
        Screen screen = DrillScreens.getDrillScreen(getDrillType(drillNumber));
        NavigationManager.getInstance().goToScreenWithEntries(screen, uuid, drillArguments(drillNumber), popAmount, null);
    }

    /** Starts a drill in place of the current screen (popAmount 1 replaces the results screen). */
    public static void startDrill(int drillNumber, int popAmount, String uuid) {
        showDrill(drillNumber, popAmount, uuid);
    }

    /**
     * Opens the drill screen of a custom program drill. mode 0 (the only one used) starts the
     * drill; extraArgs are added to the drill arguments, entriesToAdd are put below it on the
     * stack. fromWizard is always false at the call sites and changes nothing here.
     */
    public static void startCustomProgramDrill(int mode, String uuid, int popAmount, CustomProgram program,
                                               CustomProgramChapter chapter, CustomProgramDrill drill,
                                               Bundle extraArgs, List entriesToAdd, boolean fromWizard) {
        Bundle args = new Bundle();
        args.putString("customProgramUID", program.getUID());
        if (chapter != null) {
            args.putString("customProgramChapterUID", chapter.getUID());
        }
        args.putString("customProgramDrillUID", drill.getUID());
        if (extraArgs != null) {
            args.putAll(extraArgs);
        }
        Screen screen = DrillScreens.getDrillScreen(drill.getCustomDrill().type);
        NavigationManager.getInstance().goToScreenWithEntries(screen, uuid, args, popAmount, entriesToAdd);
    }

    /**
     * What the "continue" card opens: the last drill played (custom program drill
     * "programUID/drillUID" first, else lastDrill, easy drills +6000) with the screens leading to
     * it. Keys "screen", "args", "entriesToAdd". Null when there is nothing to continue or its mode
     * card is not shown (displayedCards).
     */
    public static HashMap buildScreenArguments(int lastDrill, String lastCustomProgramDrill, List displayedCards) {
        ArrayList<OverlayState> entries = new ArrayList<>();
        entries.add(new OverlayState(Screen.MAIN, null, false));
        Screen screen;
        Bundle args;
        if (lastCustomProgramDrill != null && !lastCustomProgramDrill.isEmpty()) {
            int slash = lastCustomProgramDrill.indexOf('/');
            if (slash <= 0) {
                return null;
            }
            String programUid = lastCustomProgramDrill.substring(0, slash);
            String drillUid = lastCustomProgramDrill.substring(slash + 1);
            CustomProgramManager manager = App.instance.getUserData(false);
            CustomProgram program = manager == null ? null : manager.getPrograms().get(programUid);
            if (program == null) {
                return null;
            }
            CustomProgramChapter chapter = program.isWithChapters() ? program.getDrillChapter(drillUid) : null;
            CustomProgramDrill drill = chapter != null ? chapter.getDrill(drillUid) : program.getDrill(drillUid);
            if (drill == null || program.isWithChapters() && chapter == null) {
                return null;
            }
            boolean viaCustomTraining = displayedCards.contains(AppSection.CUSTOM_TRAINING);
            if (!viaCustomTraining && !displayedCards.contains("cp:" + programUid)) {
                return null;
            }
            if (viaCustomTraining) {
                entries.add(new OverlayState(Screen.CUSTOM_TRAINING, null, false));
            }
            Bundle programArgs = new Bundle();
            programArgs.putString("customProgramUID", programUid);
            if (chapter != null) {
                entries.add(new OverlayState(Screen.CUSTOM_PROGRAM_CHAPTERS, new Bundle(programArgs), false));
                programArgs.putString("customProgramChapterUID", chapter.getUID());
            }
            entries.add(new OverlayState(Screen.CUSTOM_PROGRAM_DRILLS, new Bundle(programArgs), false));
            args = programArgs;
            args.putString("customProgramDrillUID", drillUid);
            screen = DrillScreens.getDrillScreen(drill.getCustomDrill().type);
        } else if (lastDrill > EASY_DRILL_OFFSET) {
            int number = lastDrill - EASY_DRILL_OFFSET;
            if (!displayedCards.contains(AppSection.EASY_MODE) || !EasyDrill.isValidDrill(number / 10, number % 10)) {
                return null;
            }
            entries.add(new OverlayState(Screen.EASY_CHAPTERS, null, false));
            Bundle chapterArgs = new Bundle();
            chapterArgs.putInt("chapter", number / 10);
            entries.add(new OverlayState(Screen.EASY_DRILLS, chapterArgs, false));
            args = drillArguments(lastDrill);
            screen = DrillScreens.getDrillScreen(getDrillType(lastDrill));
        } else if (lastDrill >= 111) {
            // In a drill number the hundreds are the level and the tens the chapter.
            int level = lastDrill / 100;
            int chapter = lastDrill / 10 % 10;
            if (!displayedCards.contains(AppSection.CLASSIC_MODE) || !DrillNumber.isValidDrill(level, chapter, lastDrill % 10)) {
                return null;
            }
            entries.add(new OverlayState(Screen.LEVELS, null, false));
            Bundle levelArgs = new Bundle();
            levelArgs.putInt("level", level);
            entries.add(new OverlayState(Screen.CHAPTERS, levelArgs, false));
            Bundle drillsArgs = new Bundle(levelArgs);
            drillsArgs.putInt("chapter", chapter);
            entries.add(new OverlayState(Screen.DRILLS, drillsArgs, false));
            args = drillArguments(lastDrill);
            screen = DrillScreens.getDrillScreen(getDrillType(lastDrill));
        } else {
            return null;
        }
        if (screen == null) {
            return null;
        }
        HashMap result = new HashMap();
        result.put("screen", screen);
        result.put("args", args);
        result.put("entriesToAdd", entries);
        return result;
    }

    // ---- Installation, store, e-mail, shortcuts ----

    /** Time the app was first installed, in epoch milliseconds; 0 if unknown. */
    public static long getFirstInstallTime() {
        try {
            return App.instance.getPackageManager().getPackageInfo(App.instance.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Opens the app's store page (to rate or get the app), in the store app or else in a browser. */
    public static void openPlayStore(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException e2) {
                Log.w(AppConfig.packageName, "No app can open the store page", e2);
            }
        }
    }

    /** Opens an e-mail to support with the given subject (may be null). */
    public static void sendEmail(Activity activity, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(AppConfig.packageName, "No e-mail app", e);
        }
    }

    /** Reports the use of a launcher shortcut (id without "shortcut_") where shortcuts exist. */
    public static void postIfSupported(Activity activity, String shortcutId) {
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
            if (manager != null) {
                manager.reportShortcutUsed(shortcutId);
            }
        }
    }
}
