/*
 * Stores custom drills in app preferences as a "|"-joined id list under "customDrills", with each
 * drill's serialized data under "customDrill_<id>" and an encrypted cached title and description
 * beside it. Most methods that change this data also stamp "customDrills_lastSave", and
 * requestCloudSyncIfNeeded compares that stamp with the last cloud sync time to decide whether a
 * sync is due. The class also holds small helpers for showing popups once a count threshold is
 * reached, hex formatting, building sets and maps, image tinting and level mapping.
 */
package unnamed;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class DrillParser
{

    /**
     * Parallel to popupHelperThresholds: the threshold for popupHelperKeys[i] is
     * popupHelperThresholds[i], so both arrays must keep the same length and order.
     */
    public static final String[] popupHelperKeys = {"popup_helper_cloud_sync", "popup_helper_headset", "in_case_of_difficulty"};
    public static final int[] popupHelperThresholds = {1, 1, 6};

    /**
     * Ids are joined with no trailing separator; a null or empty array stores "", which
     * getCustomDrillIds reads back as null.
     */
    public static void saveCustomDrillIds(String[] ids)
    {
        String joinedIds = "";
        for(int i = 0; i < (ids != null ? ids.length : 0); i++)
        {
            if(i != 0) joinedIds += "|";
            joinedIds += ids[i];
        }

        App.setStringPref("customDrills", joinedIds);
    }

    public static void updateLastSaveTime()
    {
        // Kept as a decimal string of milliseconds because preferences hold strings here;
        // requestCloudSyncIfNeeded parses it with Long.parseLong.
        App.setStringPref("customDrills_lastSave", System.currentTimeMillis() + "");
    }

    public static void requestCloudSyncIfNeeded()
    {
        // Both stamps default to "0", so if nothing was ever saved no sync is requested; a save
        // stamped 2000 after a sync stamped 1000 triggers one.
        if(Long.parseLong(App.getStringPref("customDrills_lastSave", "0"))
                > Long.parseLong(App.getStringPref("customDrills_lastCloudSync", "0")))
        {
            // Slot 2 holds the custom drills: its data UID is reset so the next sync uploads them
            CloudSyncManager.getInstance().resetSlot(2);
            CloudSyncManager.getInstance().requestSync();
        }
    }

    public static void saveCustomDrill(String id, CustomDrill cd)
    {
        // Overwrites the stored data for an id but leaves the id list alone, so the id must
        // already be listed.
        App.setStringPref("customDrill_" + id, cd.serialize());
        updateLastSaveTime();

        updateCustomDrillStrings(id, cd);
    }

    public static String addNewCustomDrill(CustomDrill cd)
    {
        String id = MultiTypeHolder.getInstance().createTimestampId();
        App.setStringPref("customDrill_" + id, cd.serialize());

        String serializedCds = App.getStringPref("customDrills", "");
        if(serializedCds.isEmpty())
        {
            serializedCds = id;
        }
        else
        {
            // The new id is appended to the end of the list by string concatenation; when the list
            // is empty the id becomes the whole list.
            serializedCds += "|" + id;
        }

        App.setStringPref("customDrills", serializedCds);
        updateLastSaveTime();

        updateCustomDrillStrings(id, cd);

        return id;
    }

    public static void updateCustomDrillStrings(final String id, final CustomDrill cd)
    {
        App app = App.instance;
        CETActivity activity = app.currentActivity;

        // With no current activity nothing is written and any earlier cached title and description
        // stay in place, since the activity is needed for describing and theming.
        if(activity == null)
        {
            return;
        }

        AppInfo ai = app.appInfo;

        // Mode 2 prefers the custom name and falls back to the type name when the custom name is null.
        String title = StringFormatter.getIntProperty(1, cd, "name") == 2 ?
                (cd.getName() != null ? cd.getName() : cd.getTypeName()) : cd.getTypeName();

        App.setEncryptedStringPref("customDrill_" + id + "_title", title, false);

        String desc = null;
        final int type = StringFormatter.getIntProperty(0, cd, "description");
        // Description mode 1 builds text from the note names, mode 2 uses the drill's own
        // description, and any other value builds HTML with a font tag coloured from the theme
        // attribute.
        if(type == 1)
        {
            desc = cd.describe(ai.noteNames, activity);
        }
        else if(type == 2)
        {
            desc = cd.getDescription();
        }
        else
        {
            desc = cd.getDescriptionHtml(ai.noteNames, activity,
                    "<font color=\"" + AppUtils.toHexColor(AppUtils.resolveThemeData(R.attr.App_CardCustomDrillFieldValue, activity)) + "\">");
        }

        App.setEncryptedStringPref("customDrill_" + id + "_desc", desc, false);
    }

    public static CustomDrill loadCustomDrill(String id)
    {
        // A missing id hands "" to the CustomDrill constructor; getCustomDrillData returns the
        // same raw string.
        String serializedCd = App.getStringPref("customDrill_" + id, "");
        return new CustomDrill(serializedCd);
    }

    public static String getCustomDrillData(String id)
    {
        return App.getStringPref("customDrill_" + id, "");
    }

    public static int addCustomDrill(String serializedCd, String id)
    {
        String newId = MultiTypeHolder.getInstance().createTimestampId();
        App.setStringPref("customDrill_" + newId, serializedCd);

        String[] serializedCds = getCustomDrillIds();
        List<String> cds = serializedCds != null ? new ArrayList<String>(
                Arrays.asList(serializedCds)) : new ArrayList<String>();

        // Inserts right after id, at the end when id is null, and at the front when id is not
        // listed (indexOf gives -1, plus 1 is 0). With [a,b,c] and id b, newIndex is 2 and the
        // list becomes [a,b,new,c].
        int newIndex = id != null ? (cds.indexOf(id) + 1) : cds.size();
        cds.add(newIndex, newId);

        saveCustomDrillIds(cds.toArray(new String[0]));
        updateLastSaveTime();

        return newIndex;
    }

    public static int removeCustomDrill(String id)
    {
        // The three preference entries are removed first; the list is then rewritten and the save
        // time stamped even when id was not listed, in which case -1 is returned.
        App.removeEncryptedPref("customDrill_" + id + "_title");
        App.removeEncryptedPref("customDrill_" + id + "_desc");
        App.removePref("customDrill_" + id);

        String[] serializedCds = getCustomDrillIds();
        List<String> cds = serializedCds != null ? new ArrayList<String>(
                Arrays.asList(serializedCds)) : new ArrayList<String>();

        int removedIndex = cds.indexOf(id);
        cds.remove(id);

        saveCustomDrillIds(cds.toArray(new String[0]));
        updateLastSaveTime();

        return removedIndex;
    }

    public static String[] getCustomDrillIds()
    {
        // split takes a regex, so the pipe is escaped; "" splits to [""], which is mapped to null
        // so callers see null when there are no drills.
        String[] ids = App.getStringPref("customDrills", "").split("\\|");
        return ids.length == 0 || (ids.length == 1 && ids[0].isEmpty()) ? null : ids;
    }

    public static void showPopupHelper(Activity activity, String key, ResultCallback6 callback)
    {
        int times = popupHelperThresholds[ArrayUtils.indexOf(popupHelperKeys, key)];

        // Show the popup helper only once the count for this key reaches its threshold
        if(TipManager.getDisplayCount(times, key) >= times)
        {
            // The cloud sync key opens an OK/Cancel confirm dialog, the other two open alert
            // dialogs, and in_case_of_difficulty passes 0 as its icon.
            if(key.equals("popup_helper_headset"))
            {
                DialogHelper.showAlertDialog(activity, R.string.popup_helper_headset_title, R.string.popup_helper_headset_text, R.drawable.ic_headset, callback);
            }
            else if(key.equals("popup_helper_cloud_sync"))
            {
                DialogHelper.showConfirmDialog(activity, R.string.cloud_sync_title, R.string.popup_helper_cloud_sync_text, R.string.dialog_ok, R.string.dialog_cancel, callback, null);
            }
            else if(key.equals("in_case_of_difficulty"))
            {
                DialogHelper.showAlertDialog(activity, R.string.popup_helper_in_case_of_difficulty_title, R.string.popup_helper_in_case_of_difficulty_text, 0, callback);
            }
        }
    }

    public static final String toHexLiteral(int i)
    {
        kotlin.text.CharsKt.checkRadix(16);
        // Lowercase digits with a minus sign for negatives: 255 becomes "0xff" and -1 becomes
        // "0x-1".
        String hexString = Integer.toString(i, 16);
        return "0x" + hexString;
    }

    public static Set toUnmodifiableSet(String... values)
    {
        if(values.length == 0)
        {
            return Collections.emptySet();
        }
        // Duplicates collapse in the HashSet and argument order is not kept; zero arguments yield
        // the shared empty set.
        return Collections.unmodifiableSet(new HashSet(Arrays.asList(values)));
    }

    public static Map filterAdditionalParameters(Map params, Set builtInParams)
    {
        // LinkedHashMap keeps the entry order of params; a null key or value throws
        // NullPointerException, and a built-in key is reported through Logger2.fail and yields
        // null instead of a map.
        Map filtered = new LinkedHashMap();

        for(Map.Entry entry : (Set<Map.Entry>)params.entrySet())
        {
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            java.util.Objects.requireNonNull(key, "additional parameter keys cannot be null");
            java.util.Objects.requireNonNull(value, "additional parameter values cannot be null");
            if(builtInParams.contains(key))
            {
                Logger2.fail("Parameter " + key + " is directly supported via the authorization request builder, use the builder method instead");
                return null;
            }
            filtered.put(key, value);
        }

        return Collections.unmodifiableMap(filtered);
    }

    public static void setImageTintList(ImageView view, ColorStateList tintList)
    {
        view.setImageTintList(tintList);
        // Only on API level 21, a stateful drawable is given the view's drawable state and the
        // drawable is set on the view again; other levels rely on setImageTintList alone.
        if(Build.VERSION.SDK_INT == 21)
        {
            Drawable drawable = view.getDrawable();
            if(drawable != null && view.getImageTintList() != null)
            {
                if(drawable.isStateful())
                {
                    drawable.setState(view.getDrawableState());
                }
                view.setImageDrawable(drawable);
            }
        }
    }

    public static final int toLevelOrDefault(final int level)
    {
        // Maps a zero-based level 0..5 to 1..6, so 2 gives 3; any other input, negatives included,
        // gives 1.
        final int[] levels = {1, 2, 3, 4, 5, 6};
        for(int i = 0; i < 6; i++)
        {
            final int l = levels[i];
            if(!(l != 0)) throw null;
            if(l - 1 == level) return l;
        }
        return 1;
    }

    /**
     * The cast to the generic T lets a checked Throwable be thrown without declaring it, and the
     * RuntimeException return type allows callers to write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

}
