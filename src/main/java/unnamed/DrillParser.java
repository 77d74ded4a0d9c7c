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

    public static final SyncLock lock = new SyncLock();
    /**
     * Parallel to popupHelperThresholds: a key's threshold sits at the same index, so the two
     * arrays must stay the same length and order.
     */
    public static final String[] popupHelperKeys = {"popup_helper_cloud_sync", "popup_helper_headset", "in_case_of_difficulty"};
    public static final int[] popupHelperThresholds = {1, 1, 6};

    /**
     * Joins the ids with "|", so an id must never contain "|". A null or empty array stores "",
     * which getCustomDrillIds reads back as null.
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
        App.setStringPref("customDrills_lastSave", System.currentTimeMillis() + "");
    }

    /**
     * Requests a sync only when the last save is newer than the last cloud sync. Both default to
     * "0", so nothing is requested before the first save. A stored value that is not a number
     * makes parseLong throw.
     */
    public static void requestCloudSyncIfNeeded()
    {
        if(Long.parseLong(App.getStringPref("customDrills_lastSave", "0"))
                > Long.parseLong(App.getStringPref("customDrills_lastCloudSync", "0")))
        {
            CloudSyncManager.getInstance().requestSync(2);
        }
    }

    /**
     * Stores the drill, then bumps the save time, then refreshes the cached title and description.
     * The save time is what requestCloudSyncIfNeeded compares against.
     */
    public static void saveCustomDrill(String id, CustomDrill cd)
    {
        App.setStringPref("customDrill_" + id, cd.serialize());
        updateLastSaveTime();

        updateCustomDrillStrings(id, cd);
    }

    /**
     * The new id is always appended at the end of the list. The drill data is written before the
     * id is listed.
     */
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
            serializedCds += "|" + id;
        }

        App.setStringPref("customDrills", serializedCds);
        updateLastSaveTime();

        updateCustomDrillStrings(id, cd);

        return id;
    }

    /**
     * With no current activity, the cached title and description keep their previous values.
     */
    public static void updateCustomDrillStrings(final String id, final CustomDrill cd)
    {
        App app = App.instance;
        CETActivity activity = app.currentActivity;

        if(activity == null)
        {
            return;
        }

        AppInfo ai = app.appInfo;

        // Mode 2 prefers the custom name and falls back to getName() when the custom name is null.
        String title = StringUtils.getFieldMode(1, cd, "name") == 2 ?
                (cd.getCustomName() != null ? cd.getCustomName() : cd.getName()) : cd.getName();

        App.setEncryptedStringPref("customDrill_" + id + "_title", title, false);

        String desc = null;
        final int type = StringUtils.getFieldMode(0, cd, "description");
        if(type == 1)
        {
            desc = cd.getDescription(ai.abcMode, activity);
        }
        else if(type == 2)
        {
            desc = cd.getCustomDescription();
        }
        else
        {
            desc = cd.getFormattedDescription(ai.abcMode, activity,
                    "<font color=\"" + AppUtils.toHexColor(AppUtils.resolveColor(R.attr.App_CardCustomDrillFieldValue, activity)) + "\">");
        }

        App.setEncryptedStringPref("customDrill_" + id + "_desc", desc, false);
    }

    public static CustomDrill loadCustomDrill(String id)
    {
        String serializedCd = App.getStringPref("customDrill_" + id, "");
        return new CustomDrill(serializedCd);
    }

    public static String getCustomDrillData(String id)
    {
        return App.getStringPref("customDrill_" + id, "");
    }

    /**
     * Inserts the new id right after the given id. For example, with [a, b, c] and id "b",
     * newIndex is 2 and the list becomes [a, b, new, c]. A null id appends. An id that is not
     * listed gives indexOf -1, so the new id goes in at index 0.
     */
    public static int addCustomDrill(String serializedCd, String id)
    {
        String newId = MultiTypeHolder.getInstance().createTimestampId();
        App.setStringPref("customDrill_" + newId, serializedCd);

        String[] serializedCds = getCustomDrillIds();
        List<String> cds = serializedCds != null ? new ArrayList<String>(
                Arrays.asList(serializedCds)) : new ArrayList<String>();

        int newIndex = id != null ? (cds.indexOf(id) + 1) : cds.size();
        cds.add(newIndex, newId);

        saveCustomDrillIds(cds.toArray(new String[0]));
        updateLastSaveTime();

        return newIndex;
    }

    /**
     * Returns the index the id had, or -1 when it was not listed. The prefs are removed either
     * way. List.remove(Object) drops only the first occurrence.
     */
    public static int removeCustomDrill(String id)
    {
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
        String[] ids = App.getStringPref("customDrills", "").split("\\|");
        // An empty pref splits to [""] and a pref of only separators splits to an empty array.
        // Both mean "no drills" and give null.
        return ids.length == 0 || (ids.length == 1 && ids[0].isEmpty()) ? null : ids;
    }

    public static void showPopupHelper(Activity activity, String key, ResultCallback6 callback)
    {
        int times = popupHelperThresholds[ArrayUtils.indexOf(popupHelperKeys, key)];

        // Show the popup helper only once the count for this key reaches its threshold
        if(TipManager.getDisplayCount(times, key) >= times)
        {
            if(key.equals("popup_helper_headset"))
            {
                SoundBankUtil.showAlertDialog(activity, R.string.popup_helper_headset_title, R.string.popup_helper_headset_text, R.drawable.ic_headset, callback);
            }
            else if(key.equals("popup_helper_cloud_sync"))
            {
                SoundBankUtil.showConfirmDialog(activity, R.string.cloud_sync_title, R.string.popup_helper_cloud_sync_text, R.string.dialog_ok, R.string.dialog_cancel, callback, null);
            }
            else if(key.equals("in_case_of_difficulty"))
            {
                SoundBankUtil.showAlertDialog(activity, R.string.popup_helper_in_case_of_difficulty_title, R.string.popup_helper_in_case_of_difficulty_text, 0, callback);
            }
        }
    }

    /**
     * Escapes each byte in C literal style. Printable ASCII passes through and other bytes become
     * three octal digits.
     */
    public static String escapeCString(ByteSequence bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.size());
        for(int i = 0; i < bytes.size(); i++)
        {
            final byte b = bytes.byteAt(i);
            switch(b)
            {
                case 0x07:
                    sb.append("\\a");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case 0x0b:
                    sb.append("\\v");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\"':
                    sb.append("\\\"");
                    break;
                case '\'':
                    sb.append("\\\'");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    // Only ASCII characters between 0x20 (space) and 0x7e (tilde) are
                    // printable.  Other byte values must be escaped.
                    if(b >= 0x20 && b <= 0x7e)
                    {
                        sb.append((char)b);
                    }
                    else
                    {
                        sb.append('\\');
                        // The byte is sign-extended to int, but the masks keep only its low 8
                        // bits. For example, 0xE9 gives \351. Always writing three digits keeps a
                        // following digit character from joining the escape.
                        sb.append((char)('0' + ((b >>> 6) & 3)));
                        sb.append((char)('0' + ((b >>> 3) & 7)));
                        sb.append((char)('0' + (b & 7)));
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * For example, 255 gives "0xff".
     */
    public static final String toHexLiteral(int i)
    {
        Validation.checkRadix(16);
        String hexString = Integer.toString(i, 16);
        return "0x" + hexString;
    }

    /**
     * Duplicate values collapse into one entry. No arguments give the shared empty set.
     */
    public static Set toUnmodifiableSet(String... values)
    {
        if(values.length == 0)
        {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(new HashSet(Arrays.asList(values)));
    }

    /**
     * The LinkedHashMap keeps the caller's entry order. Any built-in key rejects the whole map
     * instead of just dropping that key.
     */
    public static Map filterAdditionalParameters(Map params, Set builtInParams)
    {
        Map filtered = new LinkedHashMap();

        for(Map.Entry entry : (Set<Map.Entry>)params.entrySet())
        {
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            ThemeColors.requireNotNull("additional parameter keys cannot be null", key);
            ThemeColors.requireNotNull("additional parameter values cannot be null", value);
            if(builtInParams.contains(key))
            {
                Logger2.fail("Parameter " + key + " is directly supported via the authorization request builder, use the builder method instead");
                return null;
            }
            filtered.put(key, value);
        }

        return Collections.unmodifiableMap(filtered);
    }

    /**
     * The map starts with a root entry at "/", so walking up from any path stops at the root at
     * the latest.
     */
    public static final LinkedHashMap buildEntryTree(ArrayList list)
    {
        final String separator = Version.separator;
        final Version rootPath = SessionManager.toPath("/", false);
        final ScopeWrapper root = new ScopeWrapper(rootPath);
        LinkedHashMap linkedHashMap = new LinkedHashMap(Preconditions2.capacityFor(1));
        Preconditions2.putAll(linkedHashMap, new ScopeEntry[]{new ScopeEntry(rootPath, root)});

        for(ScopeWrapper scopeWrapper : (List<ScopeWrapper>)ListUtils.sorted(list, new SortComparator(9)))
        {
            // An existing path keeps its place in the map but gets the new wrapper, and no linking
            // is done for it.
            if(linkedHashMap.put(scopeWrapper.path, scopeWrapper) != null)
            {
                continue;
            }

            // Create missing parent entries and link each child to its parent
            do
            {
                Version childPath = scopeWrapper.path;
                Version parentPath = childPath.parent();
                if(parentPath == null)
                {
                    break;
                }

                ScopeWrapper parentEntry = (ScopeWrapper)linkedHashMap.get(parentPath);
                if(parentEntry != null)
                {
                    parentEntry.children.add(childPath);
                    break;
                }

                scopeWrapper = new ScopeWrapper(parentPath);
                linkedHashMap.put(parentPath, scopeWrapper);
                scopeWrapper.children.add(childPath);
            }
            while(true);
        }

        return linkedHashMap;
    }

    /**
     * Works on a duplicate, so the caller's buffer keeps its own position and byte order.
     */
    public static FontMetadata parseFontTables(MappedByteBuffer mappedByteBuffer)
    {
        ByteBuffer bb = mappedByteBuffer.duplicate();
        bb.order(ByteOrder.BIG_ENDIAN);

        // Skip the sfnt version.

        bb.position(bb.position() + 4);
        final int numTables = bb.getShort() & 0xFFFF;

        // A count above 100 is taken as a malformed table directory.
        if(numTables > 100)
        {
            ErrorLogger.report("Cannot read metadata.");
            return null;
        }

        // Skip the rest of the offset table.

        bb.position(bb.position() + 6);

        // Now we parse the table directory.

        long tableOffset = -1;
        for(int i = 0; i < numTables; i++)
        {
            final int tag = bb.getInt();

            // Skip checkSum.

            bb.position(bb.position() + 4);
            final long offset = bb.getInt() & 0xFFFFFFFFL;

            // Skip length.

            bb.position(bb.position() + 4);

            if(0x6D657461 == tag) // meta
            {
                tableOffset = offset;
                break;
            }
        }

        if(tableOffset != -1)
        {
            // Now we parse the meta table.

            final int skip = (int)(tableOffset - bb.position());
            bb.position(bb.position() + skip);

            // Skips the 12 bytes of the meta header that come before the record count. Each
            // following record is 12 bytes: tag, offset and length.
            bb.position(bb.position() + 12);
            final long nRecords = bb.getInt() & 0xFFFFFFFFL;

            for(int i = 0; i < nRecords; i++)
            {
                final int tag = bb.getInt();
                final long offset = bb.getInt() & 0xFFFFFFFFL;

                // Skip length.

                bb.getInt();

                if(0x456D6A69 != tag && 0x656D6A69 != tag) continue; // Emji, emji

                // We've found a record with the correct tag. Position to the
                // absolute offset.

                bb.position((int)(offset + tableOffset));

                final FontMetadata fontMetadata = new FontMetadata();

                // The metadata section is little-endian.

                bb.order(ByteOrder.LITTLE_ENDIAN);

                // The first int is the root offset measured from its own position. For example, at
                // position 1000 with off 12 the root is at 1012. If the int at 1012 is 8, the
                // vtable is at 1004.
                final int off = bb.getInt(bb.position());
                final int rootPosition = bb.position() + off;
                // The buffer stays little-endian, so later reads through fontMetadata use that
                // order.
                fontMetadata.buffer = bb;
                fontMetadata.rootPosition = rootPosition;
                fontMetadata.vtablePosition = rootPosition - bb.getInt(rootPosition);
                fontMetadata.vtableSize = ((ByteBuffer)fontMetadata.buffer).getShort(fontMetadata.vtablePosition);

                return fontMetadata;
            }
        }

        ErrorLogger.report("Cannot read metadata.");
        return null;
    }

    public static final ScopeWrapper readCentralDirectoryEntry(ZipReader zipReader) throws IOException
    {
        final int expected = 33639248;
        final int actual = zipReader.readIntLe();
        // Any other signature throws before any field of the record is read.
        if(actual != expected)
        {
            throw new IOException("bad zip: expected " + toHexLiteral(expected) + " but was " + toHexLiteral(actual));
        }
        else
        {
            zipReader.skip(4L);
            short flags = zipReader.readShortLe();
            int bitFlag = flags & 0xffff;
            if((flags & 1) == 0)
            {
                int compressionMethod = zipReader.readShortLe() & 0xffff;
                short time = zipReader.readShortLe();
                int timeValue = time & 0xffff;
                short date = zipReader.readShortLe();
                int dateValue = date & 0xffff;
                Long modifiedTime;
                if(timeValue == -1)
                {
                    modifiedTime = null;
                }
                else
                {
                    Calendar gcal = new GregorianCalendar();
                    gcal.set(Calendar.MILLISECOND, 0);
                    // These are the packed zip date and time fields. Calendar months start at 0,
                    // hence the -1. Seconds are stored halved: time 23087 decodes to 11:17:30.
                    gcal.set((dateValue >> 9 & 0x7f) + 1980, (dateValue >> 5 & 0xf) - 1, date & 0x1f,
                            timeValue >> 11 & 0x1f, timeValue >> 5 & 0x3f, (time & 0x1f) << 1);
                    modifiedTime = gcal.getTime().getTime();
                }

                zipReader.readIntLe();
                LongHolder compressedSize = new LongHolder();
                compressedSize.value = zipReader.readIntLe() & 0xffffffffL;
                LongHolder size = new LongHolder();
                size.value = zipReader.readIntLe() & 0xffffffffL;
                int nameLength = zipReader.readShortLe() & 0xffff;
                int extraLength = zipReader.readShortLe() & 0xffff;
                int commentLength = zipReader.readShortLe() & 0xffff;
                zipReader.skip(8L);
                LongHolder offset = new LongHolder();
                offset.value = zipReader.readIntLe() & 0xffffffffL;
                final String name = zipReader.readString(nameLength);
                if(!StringSearch.contains(name, '\0'))
                {
                    // Each field saturated at 0xffffffff needs 8 bytes in the zip64 extra field
                    long zip64Size;
                    if(size.value == 4294967295L)
                    {
                        zip64Size = 8L;
                    }
                    else
                    {
                        zip64Size = 0L;
                    }

                    if(compressedSize.value == 4294967295L)
                    {
                        zip64Size += 8L;
                    }

                    // For example, if size and offset are both saturated, requiredSize is 16.
                    final long requiredSize = offset.value == 4294967295L ? zip64Size + 8L : zip64Size;

                    FlagHolder zip64Found = new FlagHolder();
                    readExtraFields(zipReader, extraLength, new Zip64ExtraReader(zip64Found, requiredSize, size, zipReader, compressedSize, offset));

                    // If any field is saturated, the entry is rejected unless a zip64 extra field
                    // was found.
                    if(requiredSize > 0L && !zip64Found.value)
                    {
                        ErrorLogger.report("bad zip: zip64 extra required but absent");
                        return null;
                    }

                    final String comment = zipReader.readString(commentLength);
                    final String separator = Version.separator;
                    final Version path = SessionManager.toPath("/", false).resolve(name);
                    boolean isDirectory = StringMatching.endsWith(name, "/", false);
                    return new ScopeWrapper(path, isDirectory, comment, compressedSize.value, size.value, compressionMethod, modifiedTime, offset.value);
                }
                else
                {
                    ErrorLogger.report("bad zip: filename contains 0x00");
                    return null;
                }
            }
            else
            {
                ErrorLogger.report("unsupported zip: general purpose bit flag=" + toHexLiteral(bitFlag));
                return null;
            }
        }
    }

    /**
     * Each field has a 4-byte header (id and size) followed by its data. The loop ends when
     * exactly fieldsSize bytes are used, or at the first truncated or over-read field.
     */
    public static final void readExtraFields(ZipReader reader, int fieldsSize, BinaryFunction handler)
            throws EOFException
    {
        final SourceBuffer source = reader.buffer;
        long remainingBytes = fieldsSize;

        while(remainingBytes != 0)
        {
            if(remainingBytes < 4)
            {
                ErrorLogger.report("bad zip: truncated header in extra field");
                break;
            }

            final int headerId = reader.readShortLe() & 0xffff;
            long dataSize = reader.readShortLe() & 0xffffL;
            remainingBytes -= 4;

            if(remainingBytes < dataSize)
            {
                ErrorLogger.report("bad zip: truncated value in extra field");
                break;
            }

            reader.require(dataSize);
            final long startPosition = source.size;
            handler.invoke(headerId, dataSize);

            // Bytes of this field the handler left unread
            final long bytesRead = source.size + dataSize - startPosition;
            // A negative value means the handler read past the end of its field.
            if(bytesRead < 0L)
            {
                ErrorLogger.report("unsupported zip: too many bytes processed for " + headerId);
                break;
            }

            if(bytesRead > 0L)
            {
                source.skip(bytesRead);
            }

            remainingBytes -= dataSize;
        }
    }

    /**
     * With a null header the record is only skipped and null is returned. Otherwise the extra
     * fields can override the times, starting from header.lastModified.
     */
    public static final ZipHeader readLocalFileHeader(ZipReader zipReader, ZipHeader header)
    {
        try
        {
            IntHolder modifiedTime = new IntHolder();
            modifiedTime.value = header != null ? header.lastModified : null;
            IntHolder accessTime = new IntHolder();
            IntHolder createdTime = new IntHolder();
            int signature = zipReader.readIntLe();
            if(signature != 67324752)
            {
                throw new IOException("bad zip: expected " + toHexLiteral(67324752) + " but was " + toHexLiteral(signature));
            }

            zipReader.skip(2L);
            short flags = zipReader.readShortLe();
            int bitFlag = flags & 0xffff;
            if((flags & 1) == 0)
            {
                // Skips compression method, time, date, CRC and both sizes: 2+2+2+4+4+4 = 18
                // bytes.
                zipReader.skip(18L);
                long nameLength = zipReader.readShortLe() & 0xffffL;
                int extraLength = zipReader.readShortLe() & 0xffff;
                zipReader.skip(nameLength);
                if(header == null)
                {
                    zipReader.skip(extraLength);
                    return null;
                }

                readExtraFields(zipReader, extraLength, new LocalExtraReader(zipReader, modifiedTime, accessTime, createdTime));
                return new ZipHeader(header.regular, header.directory, header.symlink, (Long)createdTime.value, (Long)modifiedTime.value, (Long)accessTime.value);
            }
            else
            {
                ErrorLogger.report("unsupported zip: general purpose bit flag=" + toHexLiteral(bitFlag));
                return null;
            }
        }
        catch(Throwable thrown)
        {
            // Rethrows checked exceptions such as IOException without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    public static void setImageTintList(ImageView view, ColorStateList tintList)
    {
        ImageTintHelper.applyTintList(view, tintList);
        // Only on API 21: after the tint list is applied, the drawable state is refreshed and the
        // drawable is set again. Other levels rely on applyTintList alone.
        if(Build.VERSION.SDK_INT == 21)
        {
            Drawable drawable = view.getDrawable();
            if(drawable != null && ImageTintHelper.getTintList(view) != null)
            {
                if(drawable.isStateful())
                {
                    drawable.setState(view.getDrawableState());
                }
                view.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Encodes the duration as value << 1. A clear low bit means nanoseconds and a set low bit
     * means milliseconds. For example, 5 seconds gives 10,000,000,000.
     */
    public static final long toDurationValue(int value, TimeUnitHolder storageUnit)
    {
        final TimeUnit unit = storageUnit.timeUnit;
        if(storageUnit.compareTo(TimeUnitHolder.SECONDS) <= 0)
        {
            // An int count of seconds or less stays below about 2.2e18 ns, so the shift cannot
            // overflow.
            return TimeUnit.NANOSECONDS.convert(value, unit) << 1;
        }

        final long durationMagnitude = value;
        // Bounds the value so its nanoseconds, once shifted left, still fit in a long.
        final long maxNanosInUnit = unit.convert(4611686018426999999L, TimeUnit.NANOSECONDS);
        if(-maxNanosInUnit <= durationMagnitude && durationMagnitude <= maxNanosInUnit)
        {
            return TimeUnit.NANOSECONDS.convert(durationMagnitude, unit) << 1;
        }

        // Too large for nanoseconds: store clamped milliseconds with the low bit set
        long millis = TimeUnit.MILLISECONDS.convert(durationMagnitude, unit);
        // Clamps to ±(2^62 − 1) so the shift and the added 1 stay within a long.
        if(millis < -4611686018427387903L)
        {
            millis = -4611686018427387903L;
        }
        else if(millis > 4611686018427387903L)
        {
            millis = 4611686018427387903L;
        }
        return (millis << 1) + 1L;
    }

    /**
     * Maps level 0..5 to 1..6, for example 2 gives 3. Any other level gives 1.
     */
    public static final int toLevelOrDefault(final int level)
    {
        final int[] levels = {1, 2, 3, 4, 5, 6};
        for(int i = 0; i < 6; i++)
        {
            final int l = levels[i];
            if(!(l != 0)) throw null;
            if(l - 1 == level) return l;
        }
        return 1;
    }

    public static final Object withCoroutineContext(final ExecutionContext executionContext, final Object receiver,
                                                    final Object contextValue, final BinaryFunction block, final ContinuationBase continuation)
    {
        // The previous state is restored in finally, so it comes back even when block throws.
        final Object previousState = CoroutineUtils.enterContext(executionContext, contextValue);
        try
        {
            final ContextContinuation contextContinuation = new ContextContinuation(continuation, executionContext);
            return block.invoke(receiver, contextContinuation);
        }
        finally
        {
            CoroutineUtils.restoreContext(executionContext, previousState);
        }
    }

    /**
     * Type erasure makes the cast unchecked. The RuntimeException return type lets callers write
     * "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

}
