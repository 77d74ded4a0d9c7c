/*
 * Keeps the custom programs and their scores in memory, backed by preferences. The key
 * "customPrograms" holds the UID list, and each program and its scores live under
 * "customProgram_<uid>" and "customProgram_<uid>_scores". The constructor builds three adapters
 * and calls load; afterwards the getters, scoring queries and edit helpers read and change the
 * programUids, programs and scores fields. Changes reach storage only through saveProgram,
 * saveScores, saveProgramUids, deleteProgram or the background writeDataTask queued by
 * scheduleWrite. UID "0" stays in the list but is never loaded or saved as a program; static
 * helpers map a program's color and image to theme values and launcher shortcuts.
 */
package com.zalberio.completeeartrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import com.zalberio.completeeartrainer.fragments.CustomProgramChaptersFragment;
import com.zalberio.completeeartrainer.fragments.CustomProgramDrillsFragment;

import f.h.c.b.a;

import g.a.a.g_2;
import app.core.common.BaseActivity;
import app.core.common.ColorUtils;
import app.core.common.CustomDrill;
import app.core.common.DebugTags;
import app.core.common.ProgressStore;
import g.i.a.l_2;
import g.i.a.v;
import g.i.a.x.b;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import o.b0;
import o.d;

public class CustomProgramHelper {

  /**
   * UIDs in stored order; "0" is kept in the list (load adds it if absent, getProgramUids adds it
   * when empty) but never has an entry in programs.
   */
  public List<String> programUids;
  /**
   * Program per UID, filled by load; a UID whose stored JSON yields null gets no entry.
   */
  public Hashtable<String, CustomProgram> programs;
  /**
   * Scores per program UID; a program may have no entry, which the score readers treat as zero.
   */
  public Hashtable<String, CustomProgramScores> scores;

  /**
   * Reference to a program, chapter, drill or share entry; validateClipBoard sets it to null once
   * any part it names can no longer be found.
   */
  public CustomProgramClipBoard clipBoard;
  public boolean dirty = false;

  /**
   * Built once in the constructor; load reads each stored value through them and the save methods
   * write through them.
   */
  public l_2<CustomProgram> programAdapter;
  public l_2<CustomProgramScores> scoresAdapter;
  public l_2<List<String>> uidListAdapter;

  /**
   * load runs last because it needs all three adapters to be set.
   */
  public CustomProgramHelper() {
    v moshi = new v(new v.a());
    programAdapter = moshi.a(CustomProgram.class);
    scoresAdapter = moshi.a(CustomProgramScores.class);
    // The UID-list adapter is built for List with a String element type, matching the stored
    // "customPrograms" value.
    uidListAdapter = moshi.b(new b.b_2(null, List.class, new Type[]{String.class}));
    load();
  }

  // True when the stored list holds any UID besides the default "0".
  static public boolean hasCustomPrograms() {
    // Example: "["0"]" holds no letter or digit 1-9 and gives false, "["0","a7"]" gives true, and
    // the default "[]" also gives false.
    return App.getPreference("customPrograms", "[]", true).matches(".*[a-zA-Z1-9].*");
  }

  /**
   * Refreshes the shortcut with id "custom_program_" plus the program UID so its icon and labels
   * follow the program's current image and name; pinShortcut uses the same id and URI. Does
   * nothing below API 25 (N_MR1) or when a.a(context) is false.
   */
  static public void updateShortcut(CustomProgram program, ProgressStore progressStore, Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && a.a(context)) {
      ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "custom_program_" + program.getUID())
          .setIcon(Icon.createWithResource(context, CustomProgramHelper.getShortcutIcon(program)))
          .setShortLabel(program.getDisplayName(progressStore.user.getUID()))
          .setLongLabel(program.getDisplayName(progressStore.user.getUID()))
          .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shortcut_custom_program_" + program.getUID()),
              context, CETActivity.class))
          .build();

      List<ShortcutInfo> shortcuts = new ArrayList<>();
      shortcuts.add(shortcut);

      ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
      shortcutManager.updateShortcuts(shortcuts);
    }
  }

  // Pins the shortcut through ShortcutManager on API 26+, otherwise through the launcher install broadcast.
  static public void pinShortcut(CustomProgram program, ProgressStore progressStore, Context context) {
    // Nothing happens unless a.a(context) is true; the same check is repeated before the broadcast
    // path.
    if (a.a(context)) {
      String id = "custom_program_" + program.getUID();
      int iconResource = getShortcutIcon(program);
      PorterDuff.Mode mTintMode = IconCompat.k;
      if (context == null) {
        throw new IllegalArgumentException("Context must not be null.");
      }
      IconCompat icon = IconCompat.b(context.getResources(), context.getPackageName(), iconResource);
      CharSequence shortLabel = program.getDisplayName(progressStore.user.getUID());
      CharSequence longLabel = program.getDisplayName(progressStore.user.getUID());
      Intent[] intents = new Intent[]{new Intent(Intent.ACTION_VIEW,
          Uri.parse("shortcut_custom_program_" + program.getUID()), context,
          CETActivity.class)};
      // Both checks throw IllegalArgumentException before any shortcut is built, so a program
      // whose display name is empty can't be pinned.
      if (TextUtils.isEmpty(shortLabel)) {
        throw new IllegalArgumentException("Shortcut must have a non-empty label");
      } else if (intents.length == 0) {
        throw new IllegalArgumentException("Shortcut must have an intent");
      } else {
        if (Build.VERSION.SDK_INT >= 26) {
          ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
          // Shares the id used by updateShortcut, so later updates reach this pinned shortcut.
          ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id).setShortLabel(shortLabel).setIntents(intents);
          builder.setIcon(icon.g(context));

          if (!TextUtils.isEmpty(longLabel)) {
            builder.setLongLabel(longLabel);
          }

          if (!TextUtils.isEmpty((CharSequence)null)) {
            builder.setDisabledMessage((CharSequence)null);
          }

          builder.setRank(0);
          // API 29+ sets long-lived directly; older versions record the same false value in an
          // "extraLongLived" extra instead.
          if (Build.VERSION.SDK_INT >= 29) {
            builder.setLongLived(false);
          } else {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean("extraLongLived", false);
            builder.setExtras(extras);
          }

          // No callback intent is passed, so the result of the pin request is not observed here.
          shortcutManager.requestPinShortcut(builder.build(), null);
        } else if (a.a(context)) {
          // Before API 26 the shortcut is sent as an install broadcast carrying the last intent of
          // the array, the short label and an icon extra.
          Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
          intent.putExtra("android.intent.extra.shortcut.INTENT", intents[intents.length - 1]).putExtra("android.intent.extra.shortcut.NAME", shortLabel.toString());
          // Refresh the icon's resource id from its stored "package:type/name" resource name
          if (icon.a_4 == 2 && icon.b != null) {
            String resName = (String)icon.b;
            if (resName.contains(":")) {
              // Example: "pkg:drawable/ic" splits into package "pkg", type "drawable" and entry
              // "ic", which getIdentifier then looks up again.
              String resId = resName.split(":", -1)[1];
              String resType = resId.split("/", -1)[0];
              String resEntry = resId.split("/", -1)[1];
              String resPackage = resName.split(":", -1)[0];

              if ("0_resource_name_obfuscated".equals(resEntry)) {
                Log.i("IconCompat", "Found obfuscated resource, not trying to update resource id for it");
              } else {
                String context_ = icon.d();
                Resources res = null;
                // The value of icon.d() is used as a package name: "android" takes the system
                // resources, anything else is looked up through PackageManager, and a lookup
                // failure is only logged.
                if ("android".equals(context_)) {
                  res = Resources.getSystem();
                } else {
                  PackageManager pm = context.getPackageManager();
                  try {
                    ApplicationInfo ai = pm.getApplicationInfo(context_, PackageManager.GET_UNINSTALLED_PACKAGES);
                    if (ai != null) {
                      res = pm.getResourcesForApplication(ai);
                    }
                  } catch (PackageManager.NameNotFoundException e) {
                    Log.e("IconCompat", String.format("Unable to find pkg=%s for icon", context_), e);
                  }
                }

                int newId = res.getIdentifier(resEntry, resType, resPackage);
                // icon.e is replaced and logged only when the looked-up id differs from the one
                // held.
                if (icon.e != newId) {
                  Log.i("IconCompat", "Id has changed for " + context_ + " " + resName);
                  icon.e = newId;
                }
              }
            }
          }

          // The icon type picks the extra: 1 attaches the Bitmap in icon.b, 5 attaches the Bitmap
          // returned by IconCompat.a for it, 2 attaches a resource reference from that package's
          // context, and any other type throws.
          switch(icon.a_4) {
            case 1:
              intent.putExtra("android.intent.extra.shortcut.ICON", (Bitmap)icon.b);
              break;
            case 5:
              Bitmap bitmap = IconCompat.a((Bitmap)icon.b, true);
              intent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
              break;
            case 2:
              try {
                Context packageContext = context.createPackageContext(icon.d(), 0);
                // The break sits inside the try, so a NameNotFoundException leaves through the
                // throw and never reaches default.
                intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(packageContext, icon.e));
                break;
              } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalArgumentException("Can't find package " + icon.b, e);
              }
            default:
              throw new IllegalArgumentException("Icon type not supported for intent shortcuts");
          }

          context.sendBroadcast(intent);
        }

      }
    }

  }

  /**
   * Maps program colors 1 to 5 to theme attributes through g.a.a.k.a.w0. Any other value is
   * reported to g.a.a.k.a.b1 in a RuntimeException, and the red attribute is used for it.
   */
  static public int getBackgroundColor(Activity activity, CustomProgram program) {
    int result;
    switch (program.getColor()) {
      case 2:
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Orange);
        break;
      case 3:
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Blue);
        break;
      case 4:
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Green);
        break;
      case 5:
        result = g.a.a.k.a.w0(activity, R.attr.BGS_ArcadeBlue);
        break;
      case 1:
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Red);
        break;
      default:
        g.a.a.k.a.b1(new RuntimeException("Invalid custom program color: " + program.getColor()));
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Red);
    }
    return result;
  }

  /**
   * Returns the image string unchanged when it is one of the nine known names. Anything else is
   * reported to b1 and replaced with "completeeartrainer". A null image throws
   * NullPointerException from the string switch.
   */
  static public String normalizeImage(CustomProgram program) {
    String image = program.getImage();
    String result;
    switch (image) {
      case "completeeartrainer":
        result = "completeeartrainer";
        break;
      case "level4":
        result = "level4";
        break;
      case "level1":
        result = "level1";
        break;
      case "level2":
        result = "level2";
        break;
      case "level3":
        result = "level3";
        break;
      case "arcade":
        result = "arcade";
        break;
      case "customdrills":
        result = "customdrills";
        break;
      case "easy":
        result = "easy";
        break;
      case "achievements":
        result = "achievements";
        break;
      default:
        g.a.a.k.a.b1(new RuntimeException("Invalid custom program image: " + program.getImage()));
        result = "completeeartrainer";
    }

    return result;
  }

  /**
   * selected picks the Active drawable attributes, otherwise the Selector ones. Color mapping and
   * red fallback match getBackgroundColor, with x0 in place of w0.
   */
  static public int getButtonBackground(Activity activity, CustomProgram program, boolean selected) {
    int result;
    if (selected) {
      switch (program.getColor()) {
        case 2:
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Orange);
          break;
        case 3:
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Blue);
          break;
        case 4:
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Green);
          break;
        case 5:
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Arcade);
          break;
        case 1:
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red);
          break;
        default:
          g.a.a.k.a.b1(new RuntimeException("Invalid custom program color: " + program.getColor()));
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red);
      }
    } else {
      switch (program.getColor()) {
        case 2:
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Orange);
          break;
        case 3:
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Blue);
          break;
        case 4:
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Green);
          break;
        case 5:
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Arcade);
          break;
        case 1:
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Red);
          break;
        default:
          g.a.a.k.a.b1(new RuntimeException("Invalid custom program color: " + program.getColor()));
          result = g.a.a.k.a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Red);
      }
    }

    return result;
  }

  /**
   * Same color mapping and red fallback as getBackgroundColor, using the secondary attributes.
   */
  static public int getSecondaryColor(Activity activity, CustomProgram program) {
    int result;
    switch (program.getColor()) {
      case 2:
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Secondary_Orange);
        break;
      case 3:
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Secondary_Blue);
        break;
      case 4:
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Secondary_Green);
        break;
      case 5:
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Secondary_ArcadeBlue);
        break;
      case 1:
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Secondary_Red);
        break;
      default:
        g.a.a.k.a.b1(new RuntimeException("Invalid custom program color: " + program.getColor()));
        result = g.a.a.k.a.w0(activity, R.attr.BGS_Secondary_Red);
    }

    return result;
  }

  /**
   * Starts from the level1 icon, so "level1" needs no assignment and an unknown image keeps that
   * icon after being reported; both shortcut methods use this.
   */
  static public int getShortcutIcon(CustomProgram program) {
    String image = program.getImage();
    int icon = R.drawable.ic_shortcut_level1;
    switch (image) {
      case "completeeartrainer":
        icon = R.drawable.ic_shortcut_classic;
        break;
      case "achievements":
        icon = R.drawable.ic_shortcut_achievements;
        break;
      case "arcade":
        icon = R.drawable.ic_shortcut_arcade;
        break;
      case "level1":
        break;
      case "level2":
        icon = R.drawable.ic_shortcut_level2;
        break;
      case "level3":
        icon = R.drawable.ic_shortcut_level3;
        break;
      case "level4":
        icon = R.drawable.ic_shortcut_level4;
        break;
      case "easy":
        icon = R.drawable.ic_shortcut_continue;
        break;
      case "customdrills":
        icon = R.drawable.ic_shortcut_custom_training;
        break;
      default:
        g.a.a.k.a.b1(new RuntimeException("Invalid custom program image: " + program.getImage()));
        break;
    }
    return icon;
  }

  /**
   * Only when progressive unlocking, progression and stars are all on, a chapter is unlocked only
   * if every chapter before it in getChapters order is at 100 percent; the first chapter is always
   * unlocked. Example: chapters A, B, C with A at 100 and B at 50 leave A and B unlocked and C
   * locked.
   */
  public boolean isChapterUnlocked(CustomProgram program, CustomProgramChapter chapter) {
    if (program.isProgressivelyUnlocked() && program.isProgressionEnabled() && program.areStarsEnabled()) {
      Iterator<CustomProgramChapter> locked = program.getChapters().iterator();

      CustomProgramChapter other;
      do {
        if (!locked.hasNext()) {
          return true;
        }

        other = locked.next();
        // Chapters are compared by reference, so the argument must be the object held in the
        // program's list; a chapter not in that list counts as unlocked only when every chapter
        // reaches 100.
        if (other == chapter) {
          return true;
        }
      } while (getChapterProgress(program, other) >= 100);

      return false;
    } else {
      return true;
    }
  }

  /**
   * Rebuilds programUids, programs and scores from preferences, replacing what was in memory. Any
   * exception while reading is rethrown wrapped in a RuntimeException, so a stored value the
   * adapters can't read makes load, and the constructor, fail.
   */
  public void load() {
    String tag = DebugTags.tag;

    try {
      this.programUids = uidListAdapter.b(App.getPreference("customPrograms", "[]", true));
      // Program "0" is always part of the list
      if (!this.programUids.contains("0")) {
        this.programUids.add("0");
      }

      this.programs = new Hashtable<>();
      this.scores = new Hashtable<>();

      for (String uid : this.programUids) {
        // "0" is skipped here, so it never gets a program or scores entry.
        if (uid.equals("0")) {
          continue;
        }

        // A missing key yields "{}", which goes through the adapter just like stored data.
        String programString = App.getPreference("customProgram_" + uid, "{}", true);
        CustomProgram program = programAdapter.b(programString);
        if (program != null) {
          this.programs.put(uid, program);
        }

        String scoresString = App.getPreference("customProgram_" + uid + "_scores", "{}", true);
        CustomProgramScores s = scoresAdapter.b(scoresString);
        if (s != null) {
          this.scores.put(uid, s);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    String endTag = DebugTags.tag;
  }

  /**
   * Shows a progress message and fetches the program's users. On success with a non-empty list it
   * opens removeUserDialog. A null or empty list shows the no-user message, and any failure shows
   * the general error dialog. The callbacks act on App.instance.currentActivity at response time,
   * not on the baseActivity passed in, and do nothing if none is current.
   */
  public void showRemoveUserDialog(final String programUid, final BaseActivity baseActivity, final removeCustomProgramUsersListener removeUsersCallback) {
    baseActivity.showProgress(true, R.string.getting_user_list, false);
    ProgressStore progressStore = App.instance.getProgressStore();
    progressStore.api.getCustomProgramUsers(programUid, progressStore.user.getUID(), progressStore.user.getSecret()).h(new d<API.Envelope<List<CustomProgramSimpleUser>>>() {
      @Override
      public void a(o.b<API.Envelope<List<CustomProgramSimpleUser>>> call, Throwable t) {
        BaseActivity currentBaseActivity = App.instance.currentActivity;
        if (currentBaseActivity != null) {
          currentBaseActivity.showProgress(false, 0, false);
          ColorUtils.showDialog(currentBaseActivity, R.string.error_title, R.string.error_api_general, 0, true, null);
        }

      }

      @Override
      public void b(o.b<API.Envelope<List<CustomProgramSimpleUser>>> call, b0<API.Envelope<List<CustomProgramSimpleUser>>> response) {
        BaseActivity currentBaseActivity = App.instance.currentActivity;
        if (currentBaseActivity == null) {
          return;
        }
        currentBaseActivity.showProgress(false, 0, false);
        if (response != null && response.b() && response.b != null && ((API.Envelope)response.b).status == 0) {
          if (((API.Envelope)response.b).data != null && ((List)((API.Envelope)response.b).data).size() != 0) {
            CustomProgramHelper.this.removeUserDialog(programUid, (List)response.b.data, removeUsersCallback);
            return;
          }
          ColorUtils.showDialog(currentBaseActivity, R.string.error_title, R.string.no_user_found, 0, true, null);
          return;
        }
        ColorUtils.showDialog(currentBaseActivity, R.string.error_title, R.string.error_api_general, 0, true, null);
      }
    });
  }

  /**
   * Lists each user's userName as an item in list order, so CustomProgramHelper$2 can map selected
   * indices back to this same users list; nothing is shown when no activity is current.
   */
  private void removeUserDialog(final String programUid, final List<CustomProgramSimpleUser> users, final removeCustomProgramUsersListener removeUsersCallback) {
    BaseActivity currentBaseActivity = App.instance.currentActivity;
    if (currentBaseActivity != null) {
      final List<CharSequence> items = new ArrayList<>();

      for (CustomProgramSimpleUser user : users) {
        items.add(user.userName);
      }

      g_2.a builder = new g_2.a(currentBaseActivity);
      builder.k(R.string.menu_remove_user);
      builder.a(R.string.remove_user_select);
      builder.j(R.string.dialog_remove);
      builder.i(R.string.dialog_cancel);
      builder.g(items);
      builder.F = null;
      builder.y = null;
      builder.z = new CustomProgramHelper$2(this, users, programUid, removeUsersCallback);
      (new g_2(builder)).show();
    }
  }

  /**
   * Clears an existing program's scores and saves them at once, then gives the program a reset
   * time and a sync id of -1. The program itself is not written here, so the new ids persist only
   * after a later saveProgram or scheduleWrite. An unknown UID does nothing.
   */
  public void resetScores(String programUid) {
    CustomProgram program = getPrograms().get(programUid);
    if (program != null) {
      CustomProgramScores scores = getOrCreateScores(programUid);
      scores.getScores().clear();
      saveScores(programUid);
      program.setScoresResetId(System.currentTimeMillis());
      program.setScoresSyncId(-1L);
    }
  }

  public void saveProgram(String programUid, boolean scoresToo) {
    // Writes the program under "customProgram_<uid>"; with scoresToo the "_scores" key is written
    // as well.
    App.setPreference("customProgram_" + programUid, programAdapter.e(programs.get(programUid)), true);
    if (scoresToo) {
      saveScores(programUid);
    }

  }

  public void saveScores(String programUid) {
    App.setPreference("customProgram_" + programUid + "_scores", scoresAdapter.e(scores.get(programUid)), true);
  }

  public void saveProgramUids() {
    App.setPreference("customPrograms", uidListAdapter.e(programUids), true);
  }

  /**
   * Queues a writeDataTask through App.runInBackground. The flags choose one program or all of
   * them, whether scores go along, and whether the UID list is written.
   */
  public void scheduleWrite(String programUid, boolean allPrograms, boolean saveProgramList, boolean saveScores) {
    App.runInBackground(new CustomProgramHelper.writeDataTask(programUid, allPrograms, saveProgramList, saveScores));
  }

  /**
   * Aligns a drill's settings with the program's options and stores the result back as the drill's
   * serialized string. The "score" setting is always dropped. With scoring on, a missing or
   * non-positive question count becomes the type's default; with scoring off, any positive count
   * becomes 0.
   */
  public final void updateDrillSettings(CustomProgram program, CustomProgramDrill customProgramDrill) {
    CustomDrill drill = customProgramDrill.getCustomDrill();
    drill.settings.remove("score");
    if (program.isScoringEnabled() && drill.getInteger("questions", 0) <= 0) {
      drill.settings.put("questions", CustomDrill.getDefaultQuestions(drill.type));
    } else if (!program.isScoringEnabled() && drill.getInteger("questions", 0) > 0) {
      drill.settings.put("questions", 0);
    }

    // Star thresholds are filled only where unset (read as -1). Example: 10 questions give 4 stars
    // at up to min(2, 9) = 2 wrong, 3 stars at min(4, 8) = 4, and 2 stars at min(8, 7) = 7.
    if (program.areStarsEnabled()) {
      int questions = drill.getInteger("questions", -1);
      int qCount = questions;
      if (drill.getInteger("maxWrongAnswers_4stars", -1) < 0) {
        drill.settings.put("maxWrongAnswers_4stars", Math.min(2, questions - 1));
      }

      if (drill.getInteger("maxWrongAnswers_3stars", -1) < 0) {
        drill.settings.put("maxWrongAnswers_3stars", Math.min(4, qCount - 2));
      }

      if (drill.getInteger("maxWrongAnswers_2stars", -1) < 0) {
        // qCount changes only in this branch and is not read afterwards, so the 2-star limit is
        // questions minus 3, capped at 8.
        qCount -= 3;
        drill.settings.put("maxWrongAnswers_2stars", Math.min(8, qCount));
      }

      // A time limit of 1 is forced only when the program needs stars and none is set yet.
      if (program.getRequiredStars() > 0 && drill.getInteger("forcedTimeLimit", -1) < 0) {
        drill.settings.put("forcedTimeLimit", 1);
      }
    } else {
      // Without stars every star-related setting is removed, so turning stars back on recomputes
      // them from the question count at that time.
      drill.settings.remove("maxWrongAnswers_4stars");
      drill.settings.remove("maxWrongAnswers_3stars");
      drill.settings.remove("maxWrongAnswers_2stars");
      drill.settings.remove("forcedTimeLimit");
    }

    customProgramDrill.setCustomDrillString(drill.serialize());
  }

  /**
   * clipBoard is cleared when its program is missing or marked for deletion, or a named chapter
   * can't be found. It is also cleared when a named drill can't be found, or when g.a.a.k.a.m0
   * gives null or empty for its shareUid. Otherwise it is kept unchanged.
   */
  public void validateClipBoard() {
    if (this.clipBoard != null) {
      CustomProgram program = null;
      if (this.clipBoard.uid != null) {
        program = getPrograms().get(this.clipBoard.uid);
        if (program == null || program.isMarkedForDeletion()) {
          this.clipBoard = null;
          return;
        }
      }

      CustomProgramChapter chapter = null;
      if (this.clipBoard.name != null) {
        if (!program.isWithChapters()) {
          this.clipBoard = null;
          return;
        }

        chapter = program.getChapter(this.clipBoard.name);
        if (chapter == null) {
          this.clipBoard = null;
          return;
        }
      }

      if (this.clipBoard.altName != null) {
        CustomProgramDrill drill = null;
        if (chapter != null) {
          // The drill is looked up in the named chapter when there is one, otherwise among the
          // program's own drills.
          drill = chapter.getDrill(this.clipBoard.altName);
        } else {
          drill = program.getDrill(this.clipBoard.altName);
        }

        if (drill == null) {
          this.clipBoard = null;
          return;
        }
      }

      if (this.clipBoard.shareUid != null) {
        String shareSecret = g.a.a.k.a.m0(this.clipBoard.shareUid);
        if (shareSecret == null || shareSecret.isEmpty()) {
          this.clipBoard = null;
        }
      }

    }
  }

  /**
   * True when a progress store with a user exists; otherwise it sends the activity to the main
   * menu and returns false.
   */
  public boolean hasUser(BaseActivity baseActivity) {
    ProgressStore progressStore = App.instance.getProgressStore();
    if (progressStore != null && progressStore.user != null) {
      return true;
    } else {
      baseActivity.openMainMenu(false);
      return false;
    }
  }

  public boolean canOpen(BaseActivity baseActivity, String programUid, String chapterUid, String drillUid) {
    // Runs the full check with no scoring-version requirement and toasts on.
    return this.canOpenDrill(baseActivity, programUid, chapterUid, drillUid, 0L, true);
  }

  /**
   * Checks a program, chapter and drill path before it is opened; a null or empty chapterUid or
   * drillUid skips that level. On each failure it may show a toast, opens the deepest level that
   * still exists (main menu, chapter list or drill list) and returns false. True means every UID
   * given was found.
   */
  public boolean canOpenDrill(BaseActivity baseActivity, String programUid, String chapterUid, String drillUid, long minimumScoringVersion, boolean showToast) {
    if (!this.hasUser(baseActivity)) {
      return false;
    } else {
      CustomProgram program = this.getPrograms().get(programUid);
      if (program != null && !program.isMarkedForDeletion()) {
        CustomProgramChapter chapter = null;
        if (chapterUid != null && !chapterUid.isEmpty()) {
          // Example: a chapter UID given for a program without chapters shows the unavailable
          // toast and opens that program's drill list.
          if (!program.isWithChapters()) {
            if (showToast) {
              ColorUtils.showToast(R.string.custom_program_chapter_unavailable);
            }

            Bundle params = new Bundle();
            params.putString("customProgramUID", programUid);
            baseActivity.openFragment(CustomProgramDrillsFragment.class, params, null);
            return false;
          }

          chapter = program.getChapter(chapterUid);
          if (chapter == null) {
            if (showToast) {
              ColorUtils.showToast(R.string.custom_program_chapter_unavailable);
            }

            Bundle params = new Bundle();
            params.putString("customProgramUID", programUid);
            baseActivity.openFragment(CustomProgramChaptersFragment.class, params, null);
            return false;
          }
        }

        if (drillUid != null && !drillUid.isEmpty()) {
          CustomProgramDrill drill = null;
          if (chapter != null) {
            drill = chapter.getDrill(drillUid);
          } else {
            drill = program.getDrill(drillUid);
          }

          if (drill == null) {
            if (showToast) {
              ColorUtils.showToast(R.string.custom_program_drill_unavailable);
            }

            Bundle params = new Bundle();
            params.putString("customProgramUID", programUid);
            // Opens the found chapter's drills, else the chapter list for programs with chapters,
            // else the flat drill list; the scoring-version failure below navigates the same way.
            if (program.isWithChapters()) {
              if (chapter != null) {
                params.putString("customProgramChapterUID", chapterUid);
                baseActivity.openFragment(CustomProgramDrillsFragment.class, params, null);
              } else {
                baseActivity.openFragment(CustomProgramChaptersFragment.class, params, null);
              }
            } else {
              baseActivity.openFragment(CustomProgramDrillsFragment.class, params, null);
            }

            return false;
          }

          // A positive minimumScoringVersion must match the drill's scoring version exactly; 0
          // turns this check off.
          if (minimumScoringVersion > 0L && drill.getScoringVersion() != minimumScoringVersion) {
            if (showToast) {
              ColorUtils.showToast(R.string.custom_program_drill_updated);
            }

            Bundle params = new Bundle();
            params.putString("customProgramUID", programUid);
            if (program.isWithChapters()) {
              if (chapter != null) {
                params.putString("customProgramChapterUID", chapterUid);
                baseActivity.openFragment(CustomProgramDrillsFragment.class, params, null);
              } else {
                baseActivity.openFragment(CustomProgramChaptersFragment.class, params, null);
              }
            } else {
              baseActivity.openFragment(CustomProgramDrillsFragment.class, params, null);
            }

            return false;
          }
        }

        return true;
      } else {
        if (showToast) {
          ColorUtils.showToast(R.string.custom_program_unavailable);
        }

        baseActivity.openMainMenu(false);
        return false;
      }
    }
  }

  // Drops scores of drills that no longer exist or whose scoring version is newer than the score's.
  public boolean removeOutdatedScores(String programUid) {
    CustomProgram program = this.programs.get(programUid);
    CustomProgramScores scores = this.scores.get(programUid);
    if (scores == null) {
      return false;
    } else {
      boolean wereRemoved = false;
      // Latest scoring version per drill UID, taken from the chapters or the flat drill list,
      // whichever the program uses.
      Hashtable<String, Long> lastDrillScoringVersion = new Hashtable<>();
      if (program.isWithChapters()) {
        for (CustomProgramChapter chapter : program.getChapters()) {
          for (CustomProgramDrill customProgramDrill : chapter.getDrills()) {
            lastDrillScoringVersion.put(customProgramDrill.getUID(), customProgramDrill.getScoringVersion());
          }
        }
      } else {
        for (CustomProgramDrill customProgramDrill : program.getDrills()) {
          lastDrillScoringVersion.put(customProgramDrill.getUID(), customProgramDrill.getScoringVersion());
        }
      }

      Iterator<Map.Entry<String, CustomProgramDrillScore>> it = scores.getScores().entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<String, CustomProgramDrillScore> entry = it.next();
        Long currentScoringVersion = lastDrillScoringVersion.get(entry.getKey());
        // Example: a drill now at version 3 keeps a score recorded at version 3 and loses one
        // recorded at version 2.
        if (currentScoringVersion != null && currentScoringVersion <= entry.getValue().getScoringVersion()) {
          continue;
        }

        it.remove();
        wereRemoved = true;
      }
      // True when anything was removed; the scores are not saved here.
      return wereRemoved;
    }
  }

  /**
   * Removes the program from the list and both maps, writes the UID list and deletes both
   * preference keys; an unknown UID only skips the list removal.
   */
  public void deleteProgram(String programUid) {
    int i = this.getProgramUids().indexOf(programUid);
    if (i >= 0) {
      this.getProgramUids().remove(i);
    }

    this.getPrograms().remove(programUid);
    this.getScoresMap().remove(programUid);
    this.saveProgramUids();
    App.removePreference("customProgram_" + programUid);
    App.removePreference("customProgram_" + programUid + "_scores");
  }

  /**
   * Returns -1 when stars or progression are off, and 0 for an empty chapter or a program with no
   * scores. Otherwise it gives the share of drills whose stars reach getRequiredStars, as a
   * percentage rounded down. Example: 2 of 3 drills qualifying give 200 / 3 = 66.
   */
  public int getChapterProgress(CustomProgram program, CustomProgramChapter chapter) {
    if (program.areStarsEnabled() && program.isProgressionEnabled()) {
      if (chapter.getDrills().size() == 0) {
        return 0;
      } else {
        CustomProgramScores customProgramScores = this.scores.get(program.getUID());
        if (customProgramScores == null) {
          return 0;
        } else {
          int count = 0;

          for (CustomProgramDrill drill : chapter.getDrills()) {
            CustomProgramDrillScore score = customProgramScores.getScore(drill.getUID());
            if (score != null && score.getStars() >= program.getRequiredStars()) {
              ++count;
            }
          }

          return count * 100 / chapter.getDrills().size();
        }
      }
    } else {
      return -1;
    }
  }

  /**
   * Sums getDrillScore over the chapter's drills; drills without a score add 0.
   */
  public int getChapterScore(String programUid, CustomProgramChapter customProgramChapter) {
    int score = 0;

    for (CustomProgramDrill drill : customProgramChapter.getDrills()) {
      score += this.getDrillScore(programUid, drill.getUID());
    }

    return score;
  }

  /**
   * Gives 0 when the program has no scores entry or the drill has no score.
   */
  public int getDrillScore(String programUid, String drillUid) {
    CustomProgramScores customProgramScores = this.getScoresMap().get(programUid);
    if (customProgramScores == null) {
      return 0;
    } else {
      CustomProgramDrillScore score = customProgramScores.getScore(drillUid);
      return score == null ? 0 : score.getScore();
    }
  }

  public int getDrillStars(String programUid, String drillUid) {
    CustomProgramScores customProgramScores = this.getScoresMap().get(programUid);
    if (customProgramScores == null) {
      return 0;
    } else {
      CustomProgramDrillScore score = customProgramScores.getScore(drillUid);
      return score == null ? 0 : score.getStars();
    }
  }

  /**
   * Sums drill scores through the chapters or the flat drill list, as isWithChapters decides.
   */
  public int getProgramScore(CustomProgram customProgram) {
    int score = 0;
    if (customProgram.isWithChapters()) {
      for (CustomProgramChapter customProgramChapter : customProgram.getChapters()) {
        score += this.getChapterScore(customProgram.getUID(), customProgramChapter);
      }
    } else {
      for (CustomProgramDrill customProgramDrill : customProgram.getDrills()) {
        score += this.getDrillScore(customProgram.getUID(), customProgramDrill.getUID());
      }
    }

    return score;
  }

  /**
   * Creates the list lazily and puts "0" back when it is empty, so callers always get a non-empty
   * list.
   */
  public List<String> getProgramUids() {
    if (this.programUids == null) {
      this.programUids = new ArrayList<>();
    }

    if (this.programUids.size() == 0) {
      this.programUids.add("0");
    }

    return this.programUids;
  }

  public Hashtable<String, CustomProgram> getPrograms() {
    if (this.programs == null) {
      this.programs = new Hashtable<>();
    }

    return this.programs;
  }

  /**
   * Creates and registers an empty scores object on first use, so resetScores and later saves have
   * an entry to work on.
   */
  public CustomProgramScores getOrCreateScores(String programUid) {
    CustomProgramScores scores = this.getScoresMap().get(programUid);
    if (scores == null) {
      scores = new CustomProgramScores();
      this.getScoresMap().put(programUid, scores);
    }

    return scores;
  }

  public Hashtable<String, CustomProgramScores> getScoresMap() {
    if (this.scores == null) {
      this.scores = new Hashtable<>();
    }

    return this.scores;
  }

  /**
   * Returns a copy without programs marked for deletion. "0" is always kept and not looked up;
   * every other UID in the list must have a loaded program.
   */
  public List<String> getActiveProgramUids() {
    List<String> programUids = new ArrayList<>(this.getProgramUids());
    Iterator<String> iterator = programUids.iterator();

    while (iterator.hasNext()) {
      String programUid = iterator.next();
      if (!programUid.equals("0")) {
        CustomProgram program = this.getPrograms().get(programUid);
        if (program.isMarkedForDeletion()) {
          iterator.remove();
        }
      }
    }

    return programUids;
  }

  /**
   * Draws new UIDs until isUidUsed finds no drill in the program holding it.
   */
  public String generateUid(CustomProgram program) {
    String uid;
    do {
      uid = ColorUtils.getInstance().generateUid();
    } while (this.isUidUsed(program, uid));

    return uid;
  }

  /**
   * Also rejects UIDs held by any drill in the given list, which need not belong to the program
   * yet.
   */
  public String generateUidNotIn(CustomProgram program, List<CustomProgramDrill> drills) {
    while (true) {
      String uid = ColorUtils.getInstance().generateUid();
      if (!this.isUidUsed(program, uid)) {
        boolean found = false;

        for (CustomProgramDrill drill : drills) {
          if (drill.getUID().equals(uid)) {
            found = true;
            break;
          }
        }

        if (!found) {
          return uid;
        }
      }
    }
  }

  /**
   * Searches every chapter for programs with chapters, otherwise the flat drill list; only drill
   * UIDs are compared, not chapter UIDs.
   */
  public boolean isUidUsed(CustomProgram program, String uid) {
    if (program.isWithChapters()) {
      for (CustomProgramChapter chapter : program.getChapters()) {
        if (chapter.getDrill(uid) != null) {
          return true;
        }
      }
    } else if (program.getDrill(uid) != null) {
      return true;
    }

    return false;
  }

  public interface removeCustomProgramUsersListener {
    void onUsersRemoved();
  }

  /**
   * Background write queued by scheduleWrite; as an inner class it writes whatever the enclosing
   * helper holds when it runs, not a snapshot taken when it was queued.
   */
  public class writeDataTask implements Runnable {
    public String programUid;
    public boolean allPrograms;
    public boolean saveProgramList;
    public boolean saveScores;

    public writeDataTask(String programUid, boolean allPrograms, boolean saveProgramList, boolean saveScores) {
      this.programUid = programUid;
      this.allPrograms = allPrograms;
      this.saveProgramList = saveProgramList;
      this.saveScores = saveScores;
    }

    @Override
    public void run() {
      // With allPrograms false, a null programUid writes no program, but the UID list can still be
      // saved.
      if (!this.allPrograms) {
        if (this.programUid != null) {
          CustomProgramHelper.this.saveProgram(this.programUid, this.saveScores);
        }
      } else {
        // Loops over a copy of programUids rather than the live list, and skips "0" because it has
        // no stored program.
        for (String programUid : new ArrayList<>(CustomProgramHelper.this.programUids)) {
          if (!programUid.equals("0")) {
            CustomProgramHelper.this.saveProgram(programUid, this.saveScores);
          }
        }
      }

      // The UID list is written after the programs.
      if (this.saveProgramList) {
        CustomProgramHelper.this.saveProgramUids();
      }

    }
  }
}
