/*
 * Builds the sound bank screen. A spinner chooses the active bank from SoundBankNames.ids, plus a
 * last "random" entry stored as id -2. Below it sits one inflated row per bank with preview,
 * download/cancel and delete buttons. Clicks change activity.soundBankManager, App settings and
 * App preferences. refreshBankViews then rebuilds the spinner selection, every row's buttons and
 * the used-space total from the manager's per-bank status. Previews use the PreviewPlayer
 * singleton: this fragment registers as its listener in onResume2, clears that in onPause and
 * releases its players in onDestroyView. Rows alternate with separators, so bank i is always child
 * 2*i+1 of soundBanksLayout.
 */
package com.zalberio.completeeartrainer.fragments;

import android.app.DownloadManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;

import g.a.a.k.a;
import shared.core.main.ColorUtils;
import shared.core.main.DebugTags;
import shared.core.main.PreviewPlayer;
import shared.core.main.SoundBankManager;
import shared.core.main.SoundBankNames;
import shared.core.main.TaskQueue;
import shared.core.main.analytics.Analytics;
import shared.core.tasks.PlayerListener;
import shared.core.tasks.PlayerTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the prepared/completion/error listener set for the shared PreviewPlayer, so a row's
 * preview progress bar can be hidden once playback is prepared or fails.
 */
public class SoundBanksFragment extends FlexibleSpaceFragment implements
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public static final int SOUND_BANKS_FLAG_NONE = 0;

  public Spinner soundBankSpinner;
  public ViewGroup soundBanksLayout;
  /**
   * Set to true by any touch or key event on the spinner and never reset here; until then
   * onBankSelected returns immediately, so the initial setSelection in setupViews cannot change
   * the chosen bank.
   */
  public boolean userTouchedSpinner;

  /**
   * Maps a bank id to the 0-based number of the last preview played for it; null until the first
   * preview click, or restored from the saved state under soundBankAudioPreviewIndexes.
   */
  public HashMap<Integer, Integer> previewIndexes = null;

  /**
   * One label per entry of SoundBankNames.ids in the same order, then the random label last, so
   * spinner position ids.length means random.
   */
  public List<String> bankNames;
  /**
   * Bank id behind each option of the random selection dialog, in option order; rebuilt by
   * showRandomSelectionDialog and read back by its callback.
   */
  public List<Integer> bankIds;

  /**
   * Read once in setupViews and reused by getDropDownView for every drop-down row; the second
   * color marks banks that are not usable yet.
   */
  public int dropDownTextColor;
  public int dropDownUnavailableTextColor;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    rootView = inflateLayout(
      R.layout.fragment_base_flexiblespace,
      R.layout.fragment_sound_banks,
      container
    );

    setupFlexibleSpaceLayout("sound_banks", false);

    if (savedInstanceState != null) {
      // A missing key leaves previewIndexes null, which the preview click handler creates lazily.
      previewIndexes = (HashMap<Integer, Integer>)savedInstanceState.getSerializable("soundBankAudioPreviewIndexes");
    }

    setScrollPosition(0);

    return rootView;
  }

  @Override
  public void setupViews() {
    // On tablets wider than 450dp, the content column gets 80% of the screen width, clamped to
    // 450..800dp. Example at density 2: a 2400px screen gives 1920px, cut to 1600px; a 1000px
    // screen gives 800px, raised to 900px.
    if (activity.screen.isTablet() && activity.screen.getWidth() > activity.screen.dpToPx(450.0f)) {
      int contentWidth = activity.screen.getWidth() * 8/10;
      if (contentWidth < activity.screen.dpToPx(450.0f)) {
        contentWidth = activity.screen.dpToPx(450.0f);
      }
      else if (contentWidth > activity.screen.dpToPx(800.0f)) {
        contentWidth = activity.screen.dpToPx(800.0f);
      }

      LinearLayout contentLayout = (LinearLayout)rootView.findViewById(R.id.sound_banks_content);
      ViewGroup.LayoutParams contentParams = contentLayout.getLayoutParams();
      contentParams.width = contentWidth;

      contentLayout.setLayoutParams(contentParams);
    }

    soundBankSpinner = (Spinner)rootView.findViewById(R.id.sound_bank);
    soundBanksLayout = (ViewGroup)rootView.findViewById(R.id.sound_banks_layout);

    dropDownTextColor = a.w0(activity, R.attr.App_SoundBanksSpinnerDropdownTextColor);
    dropDownUnavailableTextColor = a.w0(activity, R.attr.App_SoundBanksSpinnerDropdownTextColor_Unavailable);

    // Get sound bank names
    bankNames = new ArrayList<String>();
    // Stays 0 when the stored bank matches no id and isn't -2, so the first bank is shown.
    int currentBankPosition = 0;
    for (int i = 0; i < SoundBankNames.ids.length; i++) {
      int bankId = SoundBankNames.ids[i];
      bankNames.add(SoundBankNames.getName(bankId, activity));
      if (app.settings.soundBank == bankId) {
        currentBankPosition = i;
      }
    }
    bankNames.add(getResources().getString(R.string.sound_bank_random));
    // -2 is the random setting, which maps to the entry just appended.
    if (app.settings.soundBank == -2) {
      currentBankPosition = bankNames.size() - 1;
    }

    // Fill the spinner
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
      activity,
      R.layout.sound_bank_spinner_item,
      bankNames
    ) {
       // Status is re-read each time a row is drawn, so notifyDataSetChanged in refreshBankViews
       // recolors rows. Status 0 or -1 uses the unavailable color. Bank 0 and the random entry
       // (position >= ids.length) always use the normal color.
       @Override
       public View getDropDownView(int position, View convertView, ViewGroup parent) {
          View view = super.getDropDownView(position, convertView, parent);
          boolean isUnavailable = false;
          if (position < SoundBankNames.ids.length) {
            int bankId = SoundBankNames.ids[position];
            if (bankId != 0 && (
              activity.soundBankManager.getStatus(bankId) == 0 ||
              activity.soundBankManager.getStatus(bankId) == -1
            )) {
              isUnavailable = true;
            }
          }
          ((TextView)view).setTextColor(isUnavailable ? dropDownUnavailableTextColor : dropDownTextColor);
          return view;
       }
    };
    adapter.setDropDownViewResource(R.layout.sound_bank_spinner_dropdown_item);

    soundBankSpinner.setAdapter(adapter);
    // Selected before the item listener is attached; userTouchedSpinner still guards any selection
    // event the spinner fires later.
    soundBankSpinner.setSelection(currentBankPosition, false);

    // Selections only take effect once the user has interacted with the spinner
    soundBankSpinner.setOnTouchListener(new View.OnTouchListener() {
       @Override
       public boolean onTouch(View view, MotionEvent motionEvent) {
         userTouchedSpinner = true;
         // Returning false leaves the event to the spinner's own handling; the listener only
         // records that the user interacted.
         return false;
       }
    });
    soundBankSpinner.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        userTouchedSpinner = true;
        // Same as the touch listener: it only records interaction and does not consume the key.
        return false;
      }
    });

    soundBankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The last position maps to -2; others index SoundBankNames.ids directly, which works
        // because bankNames was filled in that order.
        if (position >= bankNames.size() - 1) {
          onBankSelected(-2);
        }
        else {
          onBankSelected(SoundBankNames.ids[position]);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
      }

    });

    // Generate sound bank entries
    for (int i = 0; i < SoundBankNames.ids.length; i++) {
      // A separator precedes every row, giving children separator, row, separator, row…;
      // setPreviewProgress and refreshBankViews find bank i at index 2*i+1, so adding any other
      // child here would shift them.
      View separator = layoutInflater.inflate(R.layout.sound_bank_separator, soundBanksLayout, false);
      soundBanksLayout.addView(separator);

      // Final so the click listeners below capture this row's id rather than the loop variable.
      final int bankId = SoundBankNames.ids[i];

      // The image is looked up by name "soundbank_" plus the bank key, so each key needs a
      // matching drawable.
      ViewGroup soundBankLayout=(ViewGroup) layoutInflater.inflate(R.layout.sound_bank, soundBanksLayout, false);

      ((ImageView)soundBankLayout.findViewById(R.id.sound_bank_image)).setImageResource(
        getResources().getIdentifier(
          "soundbank_"+SoundBankNames.getKey(bankId),
          "drawable",
          activity.getApplicationContext().getPackageName()
        )
      );

      ((TextView)soundBankLayout.findViewById(R.id.sound_bank_name)).setText(
        SoundBankNames.getName(bankId, activity)
      );

      TextView descriptionView = (TextView)soundBankLayout.findViewById(R.id.sound_bank_desc);
      SoundBankNames.checkBankId(bankId);
      // The description resource is looked up by name, e.g. bank 3 uses sound_bank_desc_3; if none
      // exists getIdentifier returns 0 and getString throws Resources.NotFoundException.
      descriptionView.setText(
        activity.getResources().getString(
          activity.getResources().getIdentifier(
            "sound_bank_desc_"+bankId,
            "string",
            activity.getApplicationContext().getPackageName()
          )
        )
      );

      TextView sizeView = (TextView)soundBankLayout.findViewById(R.id.sound_bank_size);
      String sizeFormat = getResources().getString(R.string.used_space);
      int quality = app.getQuality();
      SoundBankNames.checkBankId(bankId);
      // The size for the current quality setting is divided by 1024 twice before formatting into
      // used_space. For example, 52,428,800 becomes 50.0.
      double bankSize = SoundBankNames.getSize(bankId, quality);
      sizeView.setText(
        String.format(
          sizeFormat,
          a.j1(
            bankSize/1024.0/1024.0,
            1
          )
        )
      );

      // When a.H0(activity) is false, a no-connection toast is shown and nothing plays. Otherwise
      // the first click for a bank plays preview 1, and later clicks step through the bank's
      // previews in turn. The index is stored only after play returns without throwing, so a
      // failed attempt is retried with the same file.
      soundBankLayout.findViewById(R.id.button_preview).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!a.H0(activity)) {
            ColorUtils.showToast(R.string.sound_bank_no_connection);
            return;
          }

          if (previewIndexes == null) {
            previewIndexes = new HashMap<Integer, Integer>();
          }
          Integer lastIndex = previewIndexes.get(bankId);
          int index = 0;
          if (lastIndex != null) {
            // Cycle through the available previews of this bank
            SoundBankNames.checkBankId(bankId);
            // previewCounts is indexed by bank id, not by position. With 3 previews the indexes go
            // 0, 1, 2, 0 and the files requested go 1, 2, 3, 1.
            index = (lastIndex + 1) % SoundBankNames.previewCounts[bankId];
          }

          try {
            // Shows this row's progress bar and hides all others before play starts; onPrepared or
            // onError hides it again, and the catch below hides it if play throws.
            setPreviewProgress(bankId, true, true);
            PreviewPlayer player = PreviewPlayer.getInstance();
            SoundBankNames.checkBankId(bankId);
            // File names are 1-based, so index 0 requests "1.mp3" under the bank's key.
            player.play(
              activity,
              "https://files.soundapp.example/preview/"+
              SoundBankNames.getKey(bankId)+
              "/"+(index + 1)+
              ".mp3"
            );
            previewIndexes.put(bankId, index);
          }
          catch (Exception e) {
            setPreviewProgress(bankId, false, true);
            ColorUtils.showToast(R.string.sound_bank_preview_error);
          }
        }
      });
      // Status -1 is ignored. Status 2 or 3 cancels or dequeues the bank. Any other status starts
      // a download, provided a.H0(activity) is true. refreshBankViews runs only when the handler
      // reaches the end.
      soundBankLayout.findViewById(R.id.button_download).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (activity.soundBankManager.getStatus(bankId) == -1) {
            return;
          }

          if (activity.soundBankManager.getStatus(bankId) == 2 ||
            activity.soundBankManager.getStatus(bankId) == 3) {
            SoundBankManager manager = activity.soundBankManager;
            String logTag = DebugTags.TAG;
            // The running download is cancelled only when this bank is the one downloading; a bank
            // with status 2 that isn't the running one falls to the dequeue branch.
            if (manager.isDownloading() && manager.downloadingBankId == bankId) {
              // Cancel the running download
              DownloadManager downloadManager = (DownloadManager)manager.activity.getSystemService("download");
              App.removePreference("currentDownloadID");
              App.removePreference("currentDownloadSoundBank");
              try {
                // Exceptions from remove are caught and dropped, so the status and preference
                // cleanup below still runs.
                downloadManager.remove(manager.downloadId);
              }
              catch (Exception e) {
              }
              int downloadingBankId = manager.downloadingBankId;
              if (downloadingBankId != -1) {
                // The bank goes back to -1, which refreshBankViews shows as a disabled "checking"
                // button, and the manager's download id, bank and progress are cleared.
                manager.activity.soundBankManager.setStatus(downloadingBankId, -1);
                SoundBankManager activityManager = manager.activity.soundBankManager;
                activityManager.downloadId = -1L;
                activityManager.downloadingBankId = -1;
                activityManager.downloadProgress = 0;
                App instance = App.instance;
                // If the cancelled bank was selected, the selection falls back to bank 0. Bank 0
                // is the one entry this screen never downloads or deletes.
                if (instance.settings.soundBank == bankId) {
                  instance.setSoundBank(0);
                }
                manager.activity.soundBankManager.save();
                manager.refresh();
                manager.processQueue();
              }
            }
            else {
              // Remove the bank from the download queue
              manager.setStatus(bankId, 0);
              String queue = "";
              String savedQueue = App.loadPreference("currentDownloadQueue", "");
              if (!savedQueue.equals("")) {
                String[] queuedBanks = savedQueue.split(",");
                if (queuedBanks != null && queuedBanks.length != 0) {
                  for (int j = 0; j < queuedBanks.length; j++) {
                    int queuedBankId = Integer.parseInt(queuedBanks[j]);
                    if (queuedBankId != bankId) {
                      queue = queue + queuedBankId + ",";
                    }
                  }
                  if (queue.endsWith(",")) {
                    queue = queue.substring(0, queue.length() - 1);
                  }
                  if (queue.length() > 0) {
                    App.savePreference("currentDownloadQueue", queue);
                  }
                  else {
                    App.removePreference("currentDownloadQueue");
                  }
                  String queueLogTag = DebugTags.TAG;
                }
              }
            }
          }
          else {
            if (!a.H0(activity)) {
              ColorUtils.showToast(R.string.sound_bank_no_connection);
              // Returns before refreshBankViews, so the row keeps its current state.
              return;
            }
            activity.soundBankManager.startDownload(bankId);
          }

          refreshBankViews();
        }
      });
      soundBankLayout.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only rows with status 1 show this button; see refreshBankViews.
          deleteSoundBank(bankId);
        }
      });

      soundBanksLayout.addView(soundBankLayout);
    }

    refreshBankViews();

    activity.soundBankManager.refresh();
  }

  @Override
  public boolean isInterceptingBack() {
    return false;
  }

  @Override
  public void onDestroyView() {
    // Both of the singleton's players are released and its context and player fields cleared, so
    // the shared instance keeps no reference to this activity. The listeners were already cleared
    // in onPause.
    PreviewPlayer player = PreviewPlayer.getInstance();
    player.releasePlayer(player.mediaPlayer);
    player.releasePlayer(player.nextMediaPlayer);
    player.context = null;
    player.mediaPlayer = null;
    player.nextMediaPlayer = null;
    super.onDestroyView();
    activity.updateToolbar();
  }

  @Override
  public void onResume() {
    if (isResumedBefore) {
      refreshBankViews();
    }
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onResume2() {
    PreviewPlayer player = PreviewPlayer.getInstance();
    // Paired with onPause: the fragment receives player callbacks only while resumed.
    player.onPreparedListener = this;
    player.onCompletionListener = this;
    player.onErrorListener = this;

    super.onResume2();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("soundBankAudioPreviewIndexes", previewIndexes);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPause() {
    PreviewPlayer player = PreviewPlayer.getInstance();
    player.onPreparedListener = null;
    player.onCompletionListener = null;
    player.onErrorListener = null;
    super.onPause();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {

  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // With resetOthers true every row's bar is hidden, and visible false hides the bank-0 row as
    // well, so the id passed has no further effect. Returning true marks the error as handled, so
    // MediaPlayer does not call onCompletion.
    setPreviewProgress(0, false, true);
    ColorUtils.showToast(R.string.sound_bank_preview_error);

    return true;
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    // Hides every preview bar the same way onError does.
    setPreviewProgress(0, false, true);
  }

  /**
   * Lists bank 0 and every bank whose status is neither 0 nor -1, with banks that aren't bundled
   * preselected. On confirm, the unchecked banks are saved as excluded and the random bank is
   * updated. A second dialog then sets the random frequency.
   */
  public final void showRandomSelectionDialog() {
    final ArrayList<CharSequence> randomSelectOptions = new ArrayList<CharSequence>();
    if (bankIds != null) {
      bankIds.clear();
    }
    else {
      bankIds = new ArrayList<Integer>();
    }
    final ArrayList<Integer> preselectedIndexes = new ArrayList<Integer>();
    int index = -1;
    // Stops before the random entry. index counts only the banks offered, so preselectedIndexes
    // holds option positions, not bank ids. Example: for ids [0,3,5,8] with 5 not downloaded, the
    // options are 0, 3, 8, and if 8 isn't bundled, position 2 is preselected.
    for (int i = 0; i < bankNames.size() - 1; i++) {
      int bankId = SoundBankNames.ids[i];

      if (bankId == 0 || (
        activity.soundBankManager.getStatus(bankId) != 0 &&
        activity.soundBankManager.getStatus(bankId) != -1)) {
        index++;
        randomSelectOptions.add(bankNames.get(i));
        bankIds.add(bankId);

        if (!SoundBankManager.isBundled(bankId)) {
          preselectedIndexes.add(index);
        }
      }
    }

    g.a.a.g.a builder = new g.a.a.g.a(activity);
    builder.k(R.string.sound_bank_random_select);
    builder.j(R.string.dialog_ok);
    g.a.a.g.a dialogBuilder = builder.i(R.string.dialog_cancel);
    dialogBuilder.g(randomSelectOptions);
    g.a.a.g.d selectionCallback = new g.a.a.g.d() {
       @Override
       public boolean a(g.a.a.g dialog, Integer[] which, CharSequence[] text) {
         String excludedSoundBanks = "";
         // With nothing checked the string stays empty, the same result as everything checked, so
         // both mean "exclude nothing".
         if (which.length > 0) {
           // Unchecked option positions map back to ids through bankIds, and the list is written
           // in SoundBankNames.ids order, e.g. "3,8". Banks not offered (status 0 or -1) are never
           // listed as excluded.
           SparseBooleanArray excluded = new SparseBooleanArray(bankIds.size());
           List<Integer> wasChecked = Arrays.asList(which);
           for (int i = 0; i < bankIds.size(); i++) {
             if (!wasChecked.contains(i)) {
               excluded.put(bankIds.get(i), true);
             }
           }
           for (int bankId : SoundBankNames.ids) {
             if (excluded.get(bankId)) {
               excludedSoundBanks = excludedSoundBanks + bankId + ",";
             }
           }
           if (excludedSoundBanks.endsWith(",")) {
             excludedSoundBanks = excludedSoundBanks.substring(0, excludedSoundBanks.length() - 1);
           }
         }

         String logTag = DebugTags.TAG;
         app.settings.randomExcludedSoundBanks = excludedSoundBanks;
         App.savePreference("random_excluded_sound_banks", excludedSoundBanks);

         // The exclusion is saved before this check, so it persists even if the fragment was
         // detached while the dialog was open; only the follow-up work needs getResources and the
         // activity.
         if (!isAdded()) {
           return true;
         }

         activity.soundBankManager.updateRandomBank();

         final ArrayList<CharSequence> randomFrequencyOptions = new ArrayList<CharSequence>();
         randomFrequencyOptions.add(getResources().getString(R.string.sound_bank_random_frequency_question));
         randomFrequencyOptions.add(String.format(getResources().getString(R.string.sound_bank_random_frequency_question_X), 4));
         randomFrequencyOptions.add(String.format(getResources().getString(R.string.sound_bank_random_frequency_question_X), 6));
         randomFrequencyOptions.add(String.format(getResources().getString(R.string.sound_bank_random_frequency_question_X), 8));
         randomFrequencyOptions.add(getResources().getString(R.string.sound_bank_random_frequency_drill));

         // Maps a stored frequency of 0, 4, 6, 8 or -1 to option 0..4. Any other value leaves
         // option 0 preselected.
         int rf = 0;
         switch (app.settings.randomFrequency) {
           case 0: rf = 0; break;
           case 4: rf = 1; break;
           case 6: rf = 2; break;
           case 8: rf = 3; break;
           case -1: rf = 4; break;
         }

         g.a.a.g.a frequencyBuilder = new g.a.a.g.a(activity);
         frequencyBuilder.k(R.string.sound_bank_random_frequency_select);
         frequencyBuilder.j(R.string.dialog_ok);
         g.a.a.g.a frequencyDialogBuilder = frequencyBuilder.i(R.string.dialog_cancel);
         frequencyDialogBuilder.g(randomFrequencyOptions);
         g.a.a.g.e frequencyCallback = new g.a.a.g.e() {

           @Override
           public boolean a(g.a.a.g dialog, View itemView,
             int which, CharSequence text) {
             // Option 0 stores 1, while the switch above reads 0 as option 0; a stored 1 hits no
             // case there and also leaves option 0 preselected. Option 4 (the drill label) stores
             // -1.
             switch (which) {
               case 0: app.setRandomFrequency(1); break;
               case 1: app.setRandomFrequency(4); break;
               case 2: app.setRandomFrequency(6); break;
               case 3: app.setRandomFrequency(8); break;
               case 4: app.setRandomFrequency(-1); break;
             }
             return true;
           }
         };
         frequencyDialogBuilder.E = rf;
         frequencyDialogBuilder.y = frequencyCallback;
         frequencyDialogBuilder.z = null;
         new g.a.a.g(frequencyDialogBuilder).show();
         return true;
       }
    };
    dialogBuilder.F = null;
    dialogBuilder.y = null;
    dialogBuilder.z = selectionCallback;
    g.a.a.g dialog = new g.a.a.g(dialogBuilder);

    // Preselect the sound banks that are not bundled with the app
    Integer[] preselected = preselectedIndexes.toArray(new Integer[preselectedIndexes.size()]);
    // preselected holds option positions computed by the loop above.
    dialog.t = new ArrayList<>(Arrays.asList(preselected));
    RecyclerView.Adapter<?> listAdapter = dialog.d.getAdapter();
    if (listAdapter == null || !(listAdapter instanceof g.a.a.a)) {
      throw new IllegalStateException("You can only use setSelectedIndices() with the default adapter implementation.");
    }
    listAdapter.notifyDataSetChanged();
    dialog.show();
  }

  /**
   * If the bank is in use, directly or as the current random pick, and the task queue has pending
   * tasks, deletion waits. A listener calls deleteSoundBank again once a completed task leaves the
   * queue empty. It removes itself first, so it runs once. On that second call the queue is empty,
   * so the deletion goes ahead.
   */
  public void deleteSoundBank(final int bankId) {
    if (app.settings.soundBank == bankId || (
      app.settings.soundBank == -2 &&
      activity.soundBankManager.randomBankId == bankId)
    ) {
      // Wait until the queued tasks are done before deleting the bank in use
      final TaskQueue queue = app.taskQueue;
      if (queue != null && queue.size() > 0) {
        queue.addListener(new PlayerListener() {
          @Override
          public void onTaskCompleted(PlayerTask task) {
            if (queue.size() == 0) {
              queue.removeListener(this);
              deleteSoundBank(bankId);
            }
          }
        });
        queue.start();
        // Nothing is changed until the listener fires; the file, status and selection stay as they
        // are.
        return;
      }
    }

    // The in-use bank is released before its file goes: a directly chosen bank falls back to 0,
    // while random mode stays on and only updateRandomBank is called.
    if (app.settings.soundBank == bankId) {
      app.setSoundBank(0);
      activity.soundBankManager.save();
    }
    else if (app.settings.soundBank == -2 &&
      activity.soundBankManager.randomBankId == bankId) {
      activity.soundBankManager.updateRandomBank();
    }

    SoundBankManager manager = activity.soundBankManager;
    File file = new File(SoundBankNames.getFilePath(manager.activity, bankId, manager.storageFolder));
    if (file.exists()) {
      file.delete();
    }
    // Status becomes 0 whether or not the file existed.
    manager.setStatus(bankId, 0);
    // Posted through App.runOnUiThread so the view updates run there whichever path reached this
    // point.
    App.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refreshBankViews();
      }
    });
  }

  /**
   * Reselecting the current bank does nothing, except the random entry, which reopens its dialog.
   * Choosing random saves -2 first, then shows the dialog. Any other bank is selected and saved
   * even if not downloaded; status -1 also triggers checkAvailability (never for bank 0).
   */
  public void onBankSelected(int bankId) {
    if (!userTouchedSpinner) {
      return;
    }

    if (bankId == app.settings.soundBank) {
      if (bankId == -2) {
        showRandomSelectionDialog();
      }
      return;
    }

    if (bankId == -2) {
      app.setSoundBank(bankId);
      activity.soundBankManager.save();
      showRandomSelectionDialog();
    }
    else {
      if (bankId != 0 &&
        activity.soundBankManager.getStatus(bankId) == -1) {
        activity.soundBankManager.checkAvailability(bankId);
      }

      app.setSoundBank(bankId);
      activity.soundBankManager.save();
    }
  }

  /**
   * Returns early while not attached, since the views may not exist. Example: a bank at position 2
   * is child 5.
   */
  public final void setPreviewProgress(int previewBankId, boolean visible, boolean resetOthers) {
    if (!isAdded()) {
      return;
    }
    // Bank entries sit at odd child indexes, each one preceded by a separator
    if (resetOthers) {
      for (int i = 0; i < SoundBankNames.ids.length; i++) {
        soundBanksLayout.getChildAt(i * 2 + 1).findViewById(R.id.sound_bank_preview_progress_bar).setVisibility(
          View.GONE
        );
      }
    }
    ViewGroup soundBankLayout = (ViewGroup)soundBanksLayout.getChildAt(SoundBankNames.getPosition(previewBankId) * 2 + 1);
    soundBankLayout.findViewById(R.id.sound_bank_preview_progress_bar).setVisibility(
      visible ? View.VISIBLE : View.GONE
    );
  }

  /**
   * Brings the spinner back in line with the settings and redraws the drop-down colors. Each row's
   * buttons are then set from status, and the used-space total is rebuilt. Returns early when not
   * attached.
   */
  public void refreshBankViews() {
    if (!isAdded()) {
      return;
    }

    long usedSpace = 0;

    int selectedSpinnerItem = soundBankSpinner.getSelectedItemPosition();
    // Out of sync when a fixed bank is set but the spinner shows random or another bank, or random
    // is set but the spinner isn't on its last item. Example: bank 5 at position 2 with the
    // spinner on 0 leads to setSelection(2).
    if (
      (
        app.settings.soundBank != -2 &&
        (selectedSpinnerItem >= SoundBankNames.ids.length ||
          app.settings.soundBank != SoundBankNames.ids[selectedSpinnerItem])
      ) ||
      (
        app.settings.soundBank == -2 &&
        selectedSpinnerItem != (bankNames.size() - 1)
      )
    ) {
      if (app.settings.soundBank == -2) {
        soundBankSpinner.setSelection(bankNames.size() - 1);
      }
      else {
        soundBankSpinner.setSelection(SoundBankNames.getPosition(app.settings.soundBank));
      }
    }
    ((ArrayAdapter<String>)soundBankSpinner.getAdapter()).notifyDataSetChanged();

    // Status: -1 checking, 0 not downloaded, 1 available, 2 downloading, 3 queued
    for (int i = 0; i < SoundBankNames.ids.length; i++) {
      final int bankId = SoundBankNames.ids[i];
      ViewGroup soundBankLayout = (ViewGroup)soundBanksLayout.getChildAt(i * 2 + 1);

      Button downloadButton = (Button)soundBankLayout.findViewById(R.id.button_download);
      Button deleteButton = (Button)soundBankLayout.findViewById(R.id.button_delete);
      View downloadProgressBar = soundBankLayout.findViewById(R.id.sound_bank_download_progress_bar);

      // Bank 0 has no download, delete or size display and is never added to used space.
      if (bankId == 0) {
        downloadButton.setVisibility(View.GONE);
        downloadProgressBar.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.GONE);
        soundBankLayout.findViewById(R.id.sound_bank_size_desc).setVisibility(View.GONE);
        soundBankLayout.findViewById(R.id.sound_bank_size).setVisibility(View.GONE);
      }
      else {
        // Status 2 and 3 keep the button enabled with a cancel or queued label; the download
        // handler treats both as a request to cancel or dequeue.
        if (activity.soundBankManager.getStatus(bankId) == 2) {
          downloadButton.setVisibility(View.VISIBLE);
          downloadProgressBar.setVisibility(View.VISIBLE);
          downloadButton.setEnabled(true);
          downloadButton.setText(R.string.sound_bank_button_cancel);
        }
        else if (activity.soundBankManager.getStatus(bankId) == 3) {
          downloadButton.setVisibility(View.VISIBLE);
          downloadProgressBar.setVisibility(View.VISIBLE);
          downloadButton.setEnabled(true);
          downloadButton.setText(R.string.sound_bank_button_queued);
        }
        else if (activity.soundBankManager.getStatus(bankId) == 1) {
          downloadButton.setVisibility(View.GONE);
          downloadProgressBar.setVisibility(View.INVISIBLE);
        }
        else if (activity.soundBankManager.getStatus(bankId) == -1) {
          downloadButton.setVisibility(View.VISIBLE);
          downloadButton.setEnabled(false);
          downloadProgressBar.setVisibility(View.VISIBLE);
          downloadButton.setText(R.string.sound_bank_button_checking);
        }
        else {
          downloadButton.setVisibility(View.VISIBLE);
          downloadProgressBar.setVisibility(View.INVISIBLE);
          downloadButton.setEnabled(true);
          downloadButton.setText(R.string.sound_bank_button_download);
        }

        // Delete is offered only for downloaded banks (status 1); downloading or queued banks must
        // be cancelled first.
        if (activity.soundBankManager.getStatus(bankId) == 1) {
          deleteButton.setVisibility(View.VISIBLE);
        }
        else {
          deleteButton.setVisibility(View.GONE);
        }

        if ((activity.soundBankManager.getStatus(bankId) != 0 &&
            activity.soundBankManager.getStatus(bankId) != -1)
        ) {
          // Banks with status 1, 2 or 3 count, so sizes of downloading and queued banks are
          // included. The compound assignment converts each double size to long, dropping its
          // fraction.
          usedSpace += SoundBankNames.getSize(bankId, app.getQuality());
        }
      }
    }

    if (!isAdded()) {
      return;
    }

    ((TextView)rootView.findViewById(R.id.used_space)).setText(String.format(
      getResources().getString(R.string.used_space),
      a.j1((double)usedSpace/1024.0/1024.0, 2)
    ));

    // Logged on every refresh, including the ones triggered by button clicks and resumes, not only
    // when the screen opens.
    App.logEvent(Analytics.SOUND_BANKS);
  }

}
