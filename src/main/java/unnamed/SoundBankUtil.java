/*
 * Static helpers for a music-training app, grouped around shared state that is mostly constant.
 * Parallel tables of length eight describe the sound banks, and the lookup methods check a bank
 * value against SOUND_BANK_IDS before using it to build file names, paths, sizes and keys. A set
 * of Parcel readers decodes tagged fields: each first decodes a size from the field header, then
 * reads the payload, then jumps to the field's end. File helpers copy streams and resources and
 * map content URIs into memory. The dialog builders first repost themselves to the main thread
 * when called elsewhere, and skip showing when the activity is finishing.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Declared abstract and holding only static members, so it is used without ever being instantiated
 * directly.
 */
public abstract class SoundBankUtil {

  /**
   * The ids are a permutation of 0 to 7 listed in position order, with 1 and 3 swapped, so
   * indexOfSoundBank(1) is 3 and indexOfSoundBank(2) is 1.
   */
  public static final int[] SOUND_BANK_IDS = new int[]{
      0,
      2,
      3,
      1,
      4,
      5,
      6,
      7
  };
  public static final String[] SOUND_BANK_NAMES = new String[]{
      "piano",
      "guitar",
      "piano_vintage",
      "rhodes",
      "harpsichord",
      "harp",
      "strings",
      "strings_pizzicato"
  };
  /**
   * soundBankFilePath puts these values into the file name, so the piano entry of -1 yields a name
   * ending in ".-1".
   */
  public static final int[] SOUND_BANK_VERSIONS = new int[]{
      -1,   // piano
      3,    // guitar bank version
      2,    // vintage piano bank version
      2,    // Rhodes bank version
      2,    // harpsichord bank version
      2,    // harp bank version
      2,    // strings bank version
      2     // strings pizzicato bank version
  };
  public static final int[] SOUND_BANK_LEVELS = new int[]{
      3,
      3,
      3,
      3,
      3,
      3,
      3,
      3
  };
  public static final int[] SOUND_BANK_FORMATS = new int[]{
      2,
      1,
      2,
      1,
      2,
      2,
      2,
      2
  };
  public static final float[] SOUND_BANK_VOLUMES = new float[] {
      0.42f,
      0.34f,
      0.37f,
      0.24f,
      0.38f,
      0.33f,
      0.42f,
      0.42f
  };
  /**
   * getSoundBankFileSize returns these values for 44100 Hz, and the -1 for piano is returned as it
   * is.
   */
  public static final long[] SOUND_BANK_SIZES_44100 = new long[]{
      -1,          // piano
      52536738,    // guitar bank size
      134455518,   // vintage piano bank size
      74533022,    // Rhodes bank size
      115195022,   // harpsichord bank size
      110378460,   // harp bank size
      56530914,    // strings bank size
      23901910     // strings pizzicato bank size
  };
  /**
   * Each entry is larger than its 44100 counterpart, roughly in the ratio 48000:44100 (guitar:
   * 57181790 against 52536738).
   */
  public static final long[] SOUND_BANK_SIZES_48000 = new long[]{
      -1,          // piano
      57181790,    // guitar bank size
      146344986,   // vintage piano bank size
      81123346,    // Rhodes bank size
      125381174,   // harpsichord bank size
      120138704,   // harp bank size
      61529106,    // strings bank size
      26014546     // strings pizzicato bank size
  };
  /**
   * A shared zero-length array; because it is empty, there is nothing in it that callers could
   * change.
   */
  public static final String[] EMPTY_STRINGS = new String[0];
  public static boolean debugMode = false;

  /**
   * A linear search over SOUND_BANK_IDS that returns the first matching position, or -1 when the
   * id is absent, for example 9.
   */
  public static int indexOfSoundBank(int soundBankId) {
    int index = -1;
    for (int i = 0; i < SoundBankUtil.SOUND_BANK_IDS.length; i++) {
      if (SoundBankUtil.SOUND_BANK_IDS[i] == soundBankId) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Returns a new empty file in the app cache directory. It returns null when there is no cache
   * directory or when none of the 100 candidate names could be created.
   */
  public static File createTempFontFile(Context context) {
    File cacheDir = context.getCacheDir();
    if (cacheDir == null) {
      return null;
    }
    // Putting the process and thread ids in the prefix keeps two threads or processes from racing
    // for the same names, for example ".font1234-5678-0".
    String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
    for (int i = 0; i < 100; i++) {
      File file = new File(cacheDir, prefix + i);
      try {
        // createNewFile creates the file atomically and returns false if the file already exists.
        // In that case, and on an IOException, the loop moves on to the next suffix from 0 to 99.
        if (file.createNewFile()) {
          return file;
        }
      } catch (IOException e) {
        // failed to create file, try next.
      }
    }
    return null;
  }

  /**
   * Returns an immutable one-element list; a null obj gives a list holding a single null.
   */
  public static List singletonList(Object obj) {
    List singletonList = Collections.singletonList(obj);
    singletonList.getClass();
    return singletonList;
  }

  public static List listOf(Object... elements) {
    // A non-empty result is the fixed-size Arrays.asList view over the same array, so writes go
    // through to elements. An empty call returns the shared empty list.
    return elements.length > 0 ? Arrays.asList(elements) : Collections.emptyList();
  }

  /**
   * Maps the whole content of a URI read-only into memory. It returns null when the resolver gives
   * no descriptor or when opening or mapping fails with an IOException.
   */
  public static MappedByteBuffer mapUriToBuffer(Context context, Uri uri) {
    try {
      ContentResolver resolver = context.getContentResolver();
      // The descriptor and the stream are both closed on leaving these blocks, but the returned
      // mapping stays valid because a FileChannel mapping does not depend on the channel that
      // created it.
      try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", null)) {
        if (pfd == null) {
          return null;
        }
        try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
          FileChannel channel = fis.getChannel();
          long size = channel.size();
          // A zero-length file gives an empty buffer rather than null.
          MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
          return map;
        }
      }
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Unlike listOf, this always copies into a new growable ArrayList, so later changes to the list
   * and to objArr do not affect each other.
   */
  public static ArrayList newMutableList(Object... objArr) {
    if (objArr.length == 0) {
      return new ArrayList();
    }
    return new ArrayList(Arrays.asList(objArr));
  }

  /**
   * The field header must announce exactly 4 bytes, or enforceSize throws; any nonzero int reads
   * as true.
   */
  public static boolean readBoolean(Parcel parcel, int i) {
    enforceSize(parcel, i, 4);
    return parcel.readInt() != 0;
  }

  /**
   * A declared size of 0 marks a null field. Otherwise the reader is set to start plus size, so
   * the next field is found however many bytes readStrongBinder consumed.
   */
  public static IBinder readStrongBinder(Parcel parcel, int i) {
    int readSize = readSize(parcel, i);
    // The start is taken after readSize because the extended header form consumes an extra int.
    int dataPosition = parcel.dataPosition();
    if (readSize == 0) {
      return null;
    }
    IBinder readStrongBinder = parcel.readStrongBinder();
    parcel.setDataPosition(readSize + dataPosition);
    return readStrongBinder;
  }

  /**
   * Throws ParseException unless the header declares exactly 4 bytes.
   */
  public static int readInt(Parcel parcel, int i) {
    enforceSize(parcel, i, 4);
    return parcel.readInt();
  }

  /**
   * Throws ParseException unless the header declares exactly 8 bytes.
   */
  public static long readLong(Parcel parcel, int i) {
    enforceSize(parcel, i, 8);
    return parcel.readLong();
  }

  /**
   * For example, header 0x00080002 gives size 8 with nothing read from the parcel, while
   * 0xFFFF0002 reads the size from the next int and advances the parcel.
   */
  public static int readSize(Parcel parcel, int i) {
    // The upper 16 bits hold the size unless they are all set, in which case the size follows as an int.
    return (i & 0xFFFF0000) != -65536 ? (i >> 16) & 65535 : parcel.readInt();
  }

  /**
   * Copies the text into a new SpannableStringBuilder so that later edits to the caller's text do
   * not reach the stored extras. A null text stores null, and i and i2 are stored as the selection
   * head and end.
   */
  public static void setSurroundingText(EditorInfo editorInfo, CharSequence charSequence, int i, int i2) {
    // The extras bundle is created on demand, so existing extras are kept and only these three
    // keys are overwritten.
    if (editorInfo.extras == null) {
      editorInfo.extras = new Bundle();
    }
    SpannableStringBuilder sb = charSequence != null ? new SpannableStringBuilder(charSequence) : null;
    editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", sb);
    editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", i);
    editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", i2);
  }

  /**
   * Skips a field without interpreting it. Because the position is read after readSize, an
   * extended header's extra int is already consumed, and the jump covers only the payload.
   */
  public static void skipUnknownField(Parcel parcel, int i) {
    int readSize = readSize(parcel, i);
    parcel.setDataPosition(parcel.dataPosition() + readSize);
  }

  /**
   * Always throws, so a call never returns normally.
   */
  public static void throwIndexOverflow() {
    throw new ArithmeticException("Index overflow has happened.");
  }

  /**
   * Reads an object header and returns the position where the object ends. It throws
   * ParseException when the low 16 bits differ from the fixed marker, or when the end lies outside
   * the parcel.
   */
  public static int validateObjectHeader(Parcel parcel) {
    int readInt = parcel.readInt();
    int readSize = readSize(parcel, readInt);
    int dataPosition = parcel.dataPosition();
    if ((0xFFFF & readInt) != 20293) {
      String hexString = Integer.toHexString(readInt);
      StringBuilder sb = new StringBuilder(hexString.length() + 34);
      sb.append("Expected object header. Got 0x");
      sb.append(hexString);
      throw new SafeParcelReader.ParseException(sb.toString(), parcel);
    }
    int i = dataPosition + readSize;
    // The end < start test catches int overflow from a huge size. For example, start 100 with size
    // 40 gives end 140, which is rejected if dataSize is only 120.
    if (i < dataPosition || i > parcel.dataSize()) {
      StringBuilder sb2 = new StringBuilder(54);
      sb2.append("Size read is invalid start=");
      sb2.append(dataPosition);
      sb2.append(" end=");
      sb2.append(i);
      throw new SafeParcelReader.ParseException(sb2.toString(), parcel);
    }
    return i;
  }

  /**
   * Checks only the first n slots and reports only the first null it finds. An n larger than the
   * array throws ArrayIndexOutOfBoundsException.
   */
  public static void checkNonNullElements(int n, Object[] objArr) {
    for (int i = 0; i < n; i++) {
      if (objArr[i] == null) {
        ErrorLogger.reportNull(Sampling.suffixWithInt("at index ", i));
        break;
      }
    }
  }

  /**
   * Compares a size already decoded (i) with the expected one (i2), unlike enforceSize, which
   * decodes it from a header. The message gives the actual size in decimal and in hex.
   */
  public static void enforceExactSize(Parcel parcel, int i, int i2) {
    if (i != i2) {
      String hexString = Integer.toHexString(i);
      StringBuilder sb = new StringBuilder(hexString.length() + 46);
      sb.append("Expected size ");
      sb.append(i2);
      sb.append(" got ");
      sb.append(i);
      sb.append(" (0x");
      sb.append(hexString);
      sb.append(")");
      throw new SafeParcelReader.ParseException(sb.toString(), parcel);
    }
  }

  /**
   * Decodes the size from the header, which may consume an extra int, then throws ParseException
   * with both sizes when it is not i2. For example, header 0x00040005 passes for 4 but fails
   * readLong's check for 8.
   */
  public static void enforceSize(Parcel parcel, int i, int i2) {
    int readSize = readSize(parcel, i);
    if (readSize == i2) {
      return;
    }
    String hexString = Integer.toHexString(readSize);
    StringBuilder sb = new StringBuilder(hexString.length() + 46);
    sb.append("Expected size ");
    sb.append(i2);
    sb.append(" got ");
    sb.append(readSize);
    sb.append(" (0x");
    sb.append(hexString);
    sb.append(")");
    throw new SafeParcelReader.ParseException(sb.toString(), parcel);
  }

  public static ArrayList newArrayListFromArray(Object... objArr) {
    if (objArr.length == 0) {
      return new ArrayList();
    }
    return new ArrayList(Arrays.asList(objArr));
  }

  /**
   * The same search as indexOfSoundBank, but a miss goes to Logger2.fail with a message built from
   * n instead of returning -1. Because the ids are 0 to 7, any value that passes is also a valid
   * position in every table.
   */
  public static void checkSoundBankIndex(int n) {
    int max = Math.max(0, 0);
    int length = SOUND_BANK_IDS.length;
    while (true) {
      if (max >= length) {
        max = -1;
        break;
      } else if (n == SOUND_BANK_IDS[max]) {
        break;
      } else {
        max++;
      }
    }
    boolean found = max != -1;
    if (!found) {
      Logger2.fail(Sampling.prefixWithInt(n, " is not a valid sound bank."));
    }
  }

  /**
   * Accepts null and swallows any Exception from close, so it can be used in cleanup paths without
   * masking an earlier error.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Exception unused) {
      }
    }
  }

  /**
   * Opens the raw resource, copies it with copyStreamToFile, and closes the stream in finally even
   * when the copy fails. A bad resource id throws from openRawResource before anything is copied.
   */
  public static boolean copyRawResourceToFile(File file, Resources resources, int i) {
    InputStream inputStream = null;
    try {
      inputStream = resources.openRawResource(i);
      return copyStreamToFile(file, inputStream);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException unused) {
        }
      }
    }
  }

  /**
   * Writes the whole stream to the file and returns true, or logs and returns false on any
   * IOException, including failure to open the file. The input stream is left open for the caller
   * to close.
   */
  public static boolean copyStreamToFile(File file, InputStream inputStream) {
    // Disk writes are allowed for this thread only while copying; the previous policy is restored
    // in finally on every path, including failures.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    FileOutputStream fileOutputStream = null;
    try {
      try {
        // Opening with append false truncates an existing file, so a shorter stream never leaves
        // stale bytes from an earlier copy.
        fileOutputStream = new FileOutputStream(file, false);
        byte[] buffer = new byte[1024];
        while (true) {
          int readLen = inputStream.read(buffer);
          if (readLen == -1) {
            break;
          }
          fileOutputStream.write(buffer, 0, readLen);
        }
        return true;
      } catch (IOException e) {
        Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
        return false;
      }
    } finally {
      if (fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException unused) {
        }
      }
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }

  /**
   * Same pattern as readStrongBinder: size 0 means null, and afterwards the position is forced to
   * start plus size.
   */
  public static Bundle readBundle(Parcel parcel, int i) {
    int readSize = readSize(parcel, i);
    int dataPosition = parcel.dataPosition();
    if (readSize == 0) {
      return null;
    }
    Bundle readBundle = parcel.readBundle();
    parcel.setDataPosition(readSize + dataPosition);
    return readBundle;
  }

  /**
   * The creator reads the payload. Resetting to start plus size means a creator that reads fewer
   * or more bytes than declared still leaves the reader at the next field.
   */
  public static Parcelable readParcelable(Parcel parcel, int i, Parcelable.Creator creator) {
    int readSize = readSize(parcel, i);
    int dataPosition = parcel.dataPosition();
    if (readSize == 0) {
      return null;
    }
    Parcelable parcelable = (Parcelable) creator.createFromParcel(parcel);
    parcel.setDataPosition(readSize + dataPosition);
    return parcelable;
  }

  /**
   * Size 0 gives null. Otherwise the position is set after the string to start plus the declared
   * size.
   */
  public static String readString(Parcel parcel, int i) {
    int readSize = readSize(parcel, i);
    int dataPosition = parcel.dataPosition();
    if (readSize == 0) {
      return null;
    }
    String readString = parcel.readString();
    parcel.setDataPosition(readSize + dataPosition);
    return readString;
  }

  /**
   * Returns null for size 0. The array length comes from the parcel itself, and the reader then
   * jumps to start plus size.
   */
  public static Object[] readTypedArray(Parcel parcel, int i, Parcelable.Creator creator) {
    int readSize = readSize(parcel, i);
    int dataPosition = parcel.dataPosition();
    if (readSize == 0) {
      return null;
    }
    Object[] createTypedArray = parcel.createTypedArray(creator);
    parcel.setDataPosition(readSize + dataPosition);
    return createTypedArray;
  }

  /**
   * Returns null for size 0. The list is built by the creator, and the reader then jumps to start
   * plus size.
   */
  public static ArrayList readTypedList(Parcel parcel, int i, Parcelable.Creator creator) {
    int readSize = readSize(parcel, i);
    int dataPosition = parcel.dataPosition();
    if (readSize == 0) {
      return null;
    }
    ArrayList createTypedArrayList = parcel.createTypedArrayList(creator);
    parcel.setDataPosition(readSize + dataPosition);
    return createTypedArrayList;
  }

  /**
   * i is the title resource, used only when positive. i2 is the body text resource, and its view
   * is hidden when i2 is 0.
   */
  public static void showBuyDialog(final Activity activity, final int i, final int i2) {
    // Off the main thread, the same arguments are posted to run there and this call returns at
    // once; the view work below happens only on the main thread.
    if (!AppUtils.isMainThread()) {
      App.postToMainThread(new BuyDialogTask(activity, i, i2, 0));
      return;
    }
    MaterialDialogBuilder md = new MaterialDialogBuilder(activity);
    md.setIcon(R.drawable.app);
    md.setCustomView(R.layout.dialog_buy);
    if (i > 0) {
      md.setTitleResource(i);
    }
    // The builder is configured either way, but nothing is shown for a finishing activity.
    if (!activity.isFinishing()) {
      CustomDrillResult drillResult = new CustomDrillResult(md);
      View dialogView = drillResult.builder.customView;
      ((TextView) dialogView.findViewById(R.id.dialog_buy_text)).setVisibility(i2 > 0 ? View.VISIBLE : View.GONE);
      if (i2 > 0) {
        ((TextView) dialogView.findViewById(R.id.dialog_buy_text)).setText(i2);
      }
      Button buyButton = (Button) dialogView.findViewById(R.id.button_buy);
      // When the store has no price yet, the button keeps the label from the layout; otherwise the
      // price is formatted into dialog_buy_with_price.
      String fullAppPrice = App.instance.activityTracker.getPrice("full_app_unlock");
      if (fullAppPrice != null) {
        buyButton.setText(String.format(activity.getResources().getString(R.string.dialog_buy_with_price), fullAppPrice));
      }
      // The buy and cancel buttons share one listener class and differ only by the code passed
      // with the dialog, 2 and 3.
      buyButton.setOnClickListener(new DialogButtonListener(drillResult, 2));
      dialogView.findViewById(R.id.button_cancel).setOnClickListener(new DialogButtonListener(drillResult, 3));
      dialogView.findViewById(R.id.cannot_afford_helper).setOnClickListener(new ClickActionHandler(activity, drillResult));
      drillResult.show();
    }
  }

  /**
   * Lets the user pick between the paid and free options, with the paid option selected first.
   */
  public static void showCloudSyncDialog(final Activity activity) {
    if (!AppUtils.isMainThread()) {
      App.postToMainThread(new ActivityDialogTask(activity, 1));
      return;
    }
    MaterialDialogBuilder md = new MaterialDialogBuilder(activity);
    md.setTitleResource(R.string.cloud_sync_title);
    md.setIcon(R.drawable.bgs);
    md.setCustomView(R.layout.dialog_cloud_sync_subscription_chooser);
    if (!activity.isFinishing()) {
      CustomDrillResult drillResult = new CustomDrillResult(md);
      View dialogView = drillResult.builder.customView;
      final String paidPriceMonthly = App.instance.activityTracker.getPrice("cloud_sync_and_web_access_cet");
      // The fallback prices are shown when the store returns no price, so the text always has both
      // values filled in.
      String ppm = paidPriceMonthly != null ? paidPriceMonthly : "0.99€";
      final String paidPriceYearly = App.instance.activityTracker.getPrice("cloud_sync_and_web_access_cet_yearly");
      String ppy = paidPriceYearly != null ? paidPriceYearly : "9.99€";
      TextView paidSubscriptionPrice = (TextView) dialogView.findViewById(R.id.paid_price);
      paidSubscriptionPrice.setText(String.format(activity.getResources().getString(R.string.subscription_paid_price_both), ppm, ppy));
      final RelativeLayout paidSubscriptionLayout = (RelativeLayout) dialogView.findViewById(R.id.paid_subscription_layout);
      final RelativeLayout freeSubscriptionLayout = (RelativeLayout) dialogView.findViewById(R.id.free_subscription_layout);
      final RadioButton paidSubscriptionRadioButton = (RadioButton) paidSubscriptionLayout.findViewById(R.id.radio_button_paid);
      final RadioButton freeSubscriptionRadioButton = (RadioButton) freeSubscriptionLayout.findViewById(R.id.radio_button_free);
      // The radio buttons are not clickable, so selection changes only through clicks on the rows,
      // whose listeners receive the row they select and the row they clear.
      paidSubscriptionRadioButton.setClickable(false);
      freeSubscriptionRadioButton.setClickable(false);
      // The highlight drawable depends on dark mode, and 0 clears the other row's background.
      int activeBackmone = App.instance.isDarkMode() ? R.drawable.standard_selectable_background_active_dark : R.drawable.standard_selectable_background_active;
      paidSubscriptionLayout.setBackgroundResource(activeBackmone);
      freeSubscriptionLayout.setBackgroundResource(0);
      paidSubscriptionRadioButton.setChecked(true);
      freeSubscriptionRadioButton.setChecked(false);
      paidSubscriptionLayout.setOnClickListener(new SubscriptionOptionListener(paidSubscriptionLayout, freeSubscriptionLayout,
          paidSubscriptionRadioButton, freeSubscriptionRadioButton, 0));
      freeSubscriptionLayout.setOnClickListener(new SubscriptionOptionListener(freeSubscriptionLayout, paidSubscriptionLayout,
          freeSubscriptionRadioButton, paidSubscriptionRadioButton, 1));
      // The choose handler receives the paid radio button, whose checked state is the current
      // selection.
      dialogView.findViewById(R.id.button_choose).setOnClickListener(
          new SubscriptionChooseListener(paidSubscriptionRadioButton, drillResult, activity));
      dialogView.findViewById(R.id.button_cancel).setOnClickListener(new DialogButtonListener(drillResult, 0));
      drillResult.show();
    }
  }

  /**
   * Same layout pattern as showCloudSyncDialog, but for monthly against yearly billing, with
   * monthly highlighted and checked first.
   */
  public static void showSubscriptionPeriodDialog(final Activity activity) {
    if (!AppUtils.isMainThread()) {
      App.postToMainThread(new ActivityDialogTask(activity, 2));
      return;
    }
    MaterialDialogBuilder md = new MaterialDialogBuilder(activity);
    md.setTitleResource(R.string.subscription_period);
    md.setIcon(R.drawable.bgs);
    md.setCustomView(R.layout.dialog_cloud_sync_subscription_period_chooser);
    if (!activity.isFinishing()) {
      CustomDrillResult drillResult = new CustomDrillResult(md);
      View dialogView = drillResult.builder.customView;
      final RelativeLayout monthlySubscriptionLayout = (RelativeLayout) dialogView.findViewById(R.id.monthly_subscription_layout);
      final RelativeLayout yearlySubscriptionLayout = (RelativeLayout) dialogView.findViewById(R.id.yearly_subscription_layout);
      final RadioButton monthlySubscriptionRadioButton = (RadioButton) monthlySubscriptionLayout.findViewById(R.id.radio_button_monthly);
      final RadioButton yearlySubscriptionRadioButton = (RadioButton) yearlySubscriptionLayout.findViewById(R.id.radio_button_yearly);
      final String paidMonthlyPrice = App.instance.activityTracker.getPrice("cloud_sync_and_web_access_cet");
      String ppm = paidMonthlyPrice != null ? paidMonthlyPrice : "0.99€";
      final String paidYearlyPrice = App.instance.activityTracker.getPrice("cloud_sync_and_web_access_cet_yearly");
      String ppy = paidYearlyPrice != null ? paidYearlyPrice : "9.99€";
      ((TextView) monthlySubscriptionLayout.findViewById(R.id.monthly_text)).setText(String.format(activity.getString(R.string.subscription_paid_price), ppm));
      ((TextView) yearlySubscriptionLayout.findViewById(R.id.yearly_text)).setText(String.format(activity.getString(R.string.subscription_paid_price_yearly), ppy));
      monthlySubscriptionRadioButton.setClickable(false);
      yearlySubscriptionRadioButton.setClickable(false);
      int activeBackmone = App.instance.isDarkMode() ? R.drawable.standard_selectable_background_active_dark : R.drawable.standard_selectable_background_active;
      monthlySubscriptionLayout.setBackgroundResource(activeBackmone);
      yearlySubscriptionLayout.setBackgroundResource(0);
      monthlySubscriptionRadioButton.setChecked(true);
      yearlySubscriptionRadioButton.setChecked(false);
      monthlySubscriptionLayout.setOnClickListener(new SubscriptionOptionListener(monthlySubscriptionLayout, yearlySubscriptionLayout,
          monthlySubscriptionRadioButton, yearlySubscriptionRadioButton, 2));
      yearlySubscriptionLayout.setOnClickListener(new SubscriptionOptionListener(yearlySubscriptionLayout, monthlySubscriptionLayout,
          yearlySubscriptionRadioButton, monthlySubscriptionRadioButton, 3));
      // The choose handler is given the yearly radio button, whose checked state tells the two
      // periods apart.
      dialogView.findViewById(R.id.button_choose).setOnClickListener(
          new ClickActionHandler(0, drillResult, yearlySubscriptionRadioButton));
      dialogView.findViewById(R.id.button_cancel).setOnClickListener(new DialogButtonListener(drillResult, 1));
      drillResult.show();
    }
  }

    /**
     * i is the body text resource; the dialog has a fixed title, no icon (0) and no callback.
     */
    public static void showCustomDrillWarning(Activity activity, int i) {
        showAlertDialog(activity, R.string.custom_drill_warning_title, i, 0, null);
    }

    /**
     * i is the title and i3 the icon, each used only when positive, and i2 is the body text. A
     * null positiveButton keeps the builder's default action.
     */
    public static void showAlertDialog(final Activity activity, final int i, final int i2, final int i3, final ResultCallback6 positiveButton) {
        int headerImage;
        if (!AppUtils.isMainThread()) {
            // The lambda reposts the identical call, which then passes the main-thread check and
            // builds the dialog.
            App.postToMainThread(() -> showAlertDialog(activity, i, i2, i3, positiveButton));
            return;
        }
        MaterialDialogBuilder md = new MaterialDialogBuilder(activity);
        md.setContentResource(i2);
        md.setPositiveText(R.string.dialog_ok);
        md.lineSpacing = 1.0f;
        if (i > 0) {
            md.setTitleResource(i);
        }
        if (i3 > 0) {
            md.setIcon(i3);
        }
        if (positiveButton != null) {
            md.positiveButton = positiveButton;
        }
    if (!activity.isFinishing()) {
      CustomDrillResult drillResult = new CustomDrillResult(md);
      // The icon is tinted only when there is an icon and the theme defines a nonzero tint.
      if (i3 > 0 && (headerImage = AppUtils.resolveThemeData(R.attr.App_DialogIconTint, activity)) != 0) {
        AppUtils.tintImage(drillResult.iconView, headerImage);
      }
      drillResult.show();
    }
  }

  /**
   * Takes literal title and body strings rather than resource ids; only an OK button is set.
   */
  public static void showMessageDialog(Activity activity, String title, String text) {
    if (!AppUtils.isMainThread()) {
      App.postToMainThread(new SourceTask(activity, title, text, 0));
    } else {
      MaterialDialogBuilder md = new MaterialDialogBuilder(activity);
      md.title = title;
      md.setContent(text);
      md.setPositiveText(R.string.dialog_ok);
      md.lineSpacing = 1.0f;
      if (!activity.isFinishing()) {
        new CustomDrillResult(md).show();
      }
    }
  }

  /**
   * Each app's image and text share one listener, so tapping either one acts the same; the
   * listeners differ by the app index, 0 or 1.
   */
  public static void showOtherAppsDialog(final Activity activity) {
    if (!AppUtils.isMainThread()) {
      App.postToMainThread(new ActivityDialogTask(activity, 3));
      return;
    }
    MaterialDialogBuilder md = new MaterialDialogBuilder(activity);
    md.setCustomView(R.layout.dialog_our_other_apps);
    if (!activity.isFinishing()) {
      CustomDrillResult drillResult = new CustomDrillResult(md);
      View dialogView = drillResult.builder.customView;
      OtherAppListener dialogAppImageListener = new OtherAppListener(activity, 0);
      OtherAppListener dialogAppImageListener2 = new OtherAppListener(activity, 1);
      dialogView.findViewById(R.id.dialog_app1_image).setOnClickListener(dialogAppImageListener);
      dialogView.findViewById(R.id.dialog_app1_text).setOnClickListener(dialogAppImageListener);
      dialogView.findViewById(R.id.dialog_app2_image).setOnClickListener(dialogAppImageListener2);
      dialogView.findViewById(R.id.dialog_app2_text).setOnClickListener(dialogAppImageListener2);
      drillResult.show();
    }
  }

  /**
   * i3 and i4 are the button label resources and are always set, unlike i, which is used as the
   * title only when positive. Null callbacks keep the builder's defaults.
   */
  public static void showConfirmDialog(final Activity activity, final int i, final int i2, final int i3, final int i4, final ResultCallback6 positiveButton, final ResultCallback6 negativeButton) {
    if (!AppUtils.isMainThread()) {
      App.postToMainThread(() -> showConfirmDialog(activity, i, i2, i3, i4, positiveButton, negativeButton));
      return;
    }
    MaterialDialogBuilder md = new MaterialDialogBuilder(activity);
    md.setContentResource(i2);
    md.setPositiveText(i3);
    md.setNegativeText(i4);
    md.lineSpacing = 1.0f;
    if (i > 0) {
      md.setTitleResource(i);
    }
    if (positiveButton != null) {
      md.positiveButton = positiveButton;
    }
    if (negativeButton != null) {
      md.negativeButton = negativeButton;
    }
    if (!activity.isFinishing()) {
      new CustomDrillResult(md).show();
    }
  }

  /**
   * Builds an OK and Cancel dialog with a literal title and text, and an optional icon i that is
   * tinted as in showAlertDialog.
   */
  public static void showCancellableDialog(Activity activity, String title, CharSequence text, int i, ResultCallback6 positiveButton, ResultCallback6 negativeButton) {
    int headerImage;
    if (!AppUtils.isMainThread()) {
      App.postToMainThread(new CancellableDialogTask(activity, title, text, i, positiveButton, negativeButton));
      return;
    }
    MaterialDialogBuilder md = new MaterialDialogBuilder(activity);
    md.title = title;
    md.setContent(text);
    md.setPositiveText(R.string.dialog_ok);
    md.setNegativeText(R.string.dialog_cancel);
    md.lineSpacing = 1.0f;
    // positiveButton is assigned even when null, while a null negativeButton keeps the builder's
    // default.
    md.positiveButton = positiveButton;
    if (negativeButton != null) {
      md.negativeButton = negativeButton;
    }
    if (i > 0) {
      md.setIcon(i);
    }
    if (!activity.isFinishing()) {
      CustomDrillResult drill = new CustomDrillResult(md);
      if (i > 0 && (headerImage = AppUtils.resolveThemeData(R.attr.App_DialogIconTint, activity)) != 0) {
        AppUtils.tintImage(drill.iconView, headerImage);
      }
      drill.show();
    }
  }

  /**
   * Throws unless the reader is exactly at the end i, so reading too few bytes fails as well as
   * reading too many.
   */
  public static void enforceNoOverread(Parcel parcel, int i) {
    if (parcel.dataPosition() != i) {
      StringBuilder sb = new StringBuilder(37);
      sb.append("Overread allowed size end=");
      sb.append(i);
      throw new SafeParcelReader.ParseException(sb.toString(), parcel);
    }
  }

  /**
   * Two nulls or the same reference are equal. A null a with a non-null b is false, and otherwise
   * a.equals(b) decides.
   */
  public static boolean objectsEqual(Object a, Object b) {
    if (a == b) {
      return true;
    }
    return a != null && a.equals(b);
  }

  /**
   * Worked example: i=1, n=3, i2=48000 gives
   * "com.zalberio.completeeartrainer.soundbank.guitar.48.3". Any rate other than 48000 adds no
   * rate part, giving "...guitar.3".
   */
  public static String soundBankFileName(int i, int n, int i2) {
    checkSoundBankIndex(i);
    StringBuilder sb = new StringBuilder("com.zalberio.completeeartrainer.soundbank.");
    checkSoundBankIndex(i);
    // The checked value is used directly as the position in SOUND_BANK_NAMES.
    sb.append(SOUND_BANK_NAMES[i]);
    sb.append(i2 == 48000 ? ".48" : "");
    sb.append(".");
    sb.append(n);
    return sb.toString();
  }

  /**
   * Only 44100 and 48000 have size tables. For any other rate Logger2.fail is called, and if it
   * returns, 0 is the result.
   */
  public static long getSoundBankFileSize(int i, int i2) {
    checkSoundBankIndex(i);
    long j = 0;
    if (i2 == 48000) {
      j = SOUND_BANK_SIZES_48000[i];
    } else if (i2 == 44100) {
      j = SOUND_BANK_SIZES_44100[i];
    } else {
      Logger2.fail(Sampling.prefixWithInt(i2, " is not a valid sample rate."));
    }
    return j;
  }

  /**
   * n is the sample rate, passed as the third argument. The bank's version fills the number slot,
   * so i=1 with n=48000 gives the files directory plus
   * "/com.zalberio.completeeartrainer.soundbank.guitar.48.3".
   */
  public static String soundBankFilePath(int i, int n, Context context) {
    String str = context.getFilesDir() + "/";
    checkSoundBankIndex(i);
    return str + soundBankFileName(i, SOUND_BANK_VERSIONS[i], n);
  }

  /**
   * Builds a resource name such as "sound_bank_5" and passes it to
   * MultiTypeHolder.getStringByName.
   */
  public static String getSoundBankKey(int i) {
    checkSoundBankIndex(i);
    return MultiTypeHolder.getStringByName("sound_bank_" + i);
  }

}
