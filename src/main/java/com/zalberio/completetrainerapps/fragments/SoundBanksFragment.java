/*
 * Builds and refreshes the screen listing eight sound banks, each with preview, download and
 * delete buttons, and a spinner that picks the active bank or a random mix. onContentReady fills
 * the spinner and inflates one row per bank, then updateSoundBankViews redraws buttons, progress
 * bars and used space from the downloader's per-bank status codes. Spinner choices go through
 * selectSoundBank, and choosing random opens showRandomSelectDialog. deleteSoundBank first fades
 * out any playing sessions that use the bank. The fragment acts as the shared preview player's
 * prepared, completion and error listener from onResume until onDestroy.
 */
package com.zalberio.completetrainerapps.fragments;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import unnamed.ServiceNotifier;
import unnamed.AppUtils;
import unnamed.AudioEngine;
import unnamed.AudioSourceListener;
import unnamed.BackgroundThread;
import unnamed.CustomDrillResult;
import unnamed.MaterialDialogAdapter;
import unnamed.HeaderClickListener;
import unnamed.IntEvent;
import unnamed.Logger2;
import unnamed.MaterialDialogBuilder;
import unnamed.MessageLogger;
import unnamed.MultiTypeHolder;
import unnamed.NoteSession;
import unnamed.PlayerReleaseThread;
import unnamed.SoundBankClickListener;
import unnamed.SoundBankDownloader;
import unnamed.SoundBankUtil;
import unnamed.SoundPreviewManager;
import unnamed.SpinnerKeyListener;
import unnamed.SpinnerTouchListener;
import unnamed.SwitchRunnable;

public class SoundBanksFragment extends FlexibleSpaceFragment implements MediaPlayer.OnPreparedListener,
  MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * The list of names, the spinner adapter and the rows under soundBanksLayout are all created in
   * onContentReady, so methods that touch them expect it to have run.
   */
  public Spinner soundBankSpinner;
  public ViewGroup soundBanksLayout;
  public ArrayList<String> soundBankNames;
  /**
   * Filled by showRandomSelectDialog so that its entries match the dialog's rows one for one.
   */
  public ArrayList<Integer> soundBankIds;
  public int normalTextColor;
  public int unavailableTextColor;

  /**
   * Raw map restored from and saved to the instance state bundle, so it survives the fragment
   * being recreated.
   */
  public HashMap previewIndexes = null;

  /**
   * Set in onResume and compared in selectSoundBank to drop spinner events that arrive right after
   * resuming.
   */
  public long lastSelectionTime;
  public boolean skipPreviewDelay;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    fragmentView = inflateFragment(
      R.layout.fragment_base_flexiblespace,
      R.layout.fragment_sound_banks, container
    );

    initViews(false);

    if(savedInstanceState != null) {
      // Restores the map saved by onSaveInstanceState under the same key; it stays null on a first
      // launch.
      previewIndexes = (HashMap)savedInstanceState.getSerializable("soundBankAudioPreviewIndexes");
    }

    showContent(0);

    return fragmentView;
  }

  @Override
  public String getPageKey() {
    return "sound_banks";
  }

  @Override
  public boolean showsMenuItems() {
    return false;
  }

  @Override
  public void onContentReady() {
    int[] soundBankIds = SoundBankUtil.SOUND_BANK_IDS;

    // On wide large screens the content column is 80% of the screen width, clamped to between
    // 450dp and 800dp in pixels. For example, if 450dp is 675px and 800dp is 1200px, a 1000px
    // screen gives 800px, which is kept as it is.
    if(activity.setupHelper.isLargeScreen() && activity.setupHelper.getWidth() > activity.setupHelper.dpToPx(450.0F)) {
      int contentWidth = (activity.setupHelper.getWidth() * 8) / 10;
      if(contentWidth < activity.setupHelper.dpToPx(450.0F))
        contentWidth = activity.setupHelper.dpToPx(450.0F);
      if(contentWidth > activity.setupHelper.dpToPx(800.0F))
        contentWidth = activity.setupHelper.dpToPx(800.0F);
      LinearLayout mainContentLayout = (LinearLayout)fragmentView.findViewById(R.id.main_content_layout);
      ViewGroup.LayoutParams lp = mainContentLayout.getLayoutParams();
      lp.width = contentWidth;
      mainContentLayout.setLayoutParams(lp);
    }

    soundBankSpinner = (Spinner)fragmentView.findViewById(R.id.sound_bank);
    soundBanksLayout = (ViewGroup)fragmentView.findViewById(R.id.sound_banks_layout);

    normalTextColor = AppUtils.resolveThemeData(R.attr.App_SoundBanksSpinnerDropdownTextColor, activity);
    unavailableTextColor = AppUtils.resolveThemeData(R.attr.App_SoundBanksSpinnerDropdownTextColor_Unavailable, activity);

    soundBankNames = new ArrayList<>();
    int initialSpinnerPosition = 0;
    // Only the first eight entries of SOUND_BANK_IDS are shown. If the saved bank matches none of
    // them, the spinner starts at position 0.
    for(int i = 0; i < 8; i++) {
      int soundBankId = soundBankIds[i];
      soundBankNames.add(SoundBankUtil.getSoundBankKey(soundBankId));
      if(app.appInfo.soundBank == soundBankId)
        initialSpinnerPosition = i;
    }
    // The random entry is appended last at position 8, and it is selected at start when the saved
    // bank is -2.
    soundBankNames.add(getResources().getString(R.string.sound_bank_random));
    if(app.appInfo.soundBank == -2)
      initialSpinnerPosition = soundBankNames.size() - 1;

    // Setup spinner
    ArrayAdapter<String> soundBankNamesArrayAdapter = new ArrayAdapter<String>(activity, R.layout.sound_bank_spinner_item, soundBankNames) {
      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View mView = super.getDropDownView(position, convertView, parent);
        TextView mTextView = (TextView)mView;

        boolean unavailable = false;
        // Bank id 0 and the trailing random entry are never greyed out. Any other bank is greyed
        // while its status is 0 or -1.
        if(position < 8) {
          int soundBankId = SoundBankUtil.SOUND_BANK_IDS[position];
          if(soundBankId != 0 && (activity.receiverManager.getStatus(soundBankId) == 0 || activity.receiverManager.getStatus(soundBankId) == -1))
            unavailable = true;
        }

        if(unavailable)
          mTextView.setTextColor(unavailableTextColor);
        else
          mTextView.setTextColor(normalTextColor);

        return mView;
      }
    };
    soundBankNamesArrayAdapter.setDropDownViewResource(R.layout.sound_bank_spinner_dropdown_item);
    soundBankSpinner.setAdapter(soundBankNamesArrayAdapter);

    // Passing false sets the starting position without animation, before the selection listener
    // below is attached.
    soundBankSpinner.setSelection(initialSpinnerPosition, false);

    soundBankSpinner.setOnTouchListener(new SpinnerTouchListener(1, this));
    soundBankSpinner.setOnKeyListener(new SpinnerKeyListener(this));

    soundBankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
        long id) {
        // Position 8 (the last, random entry) maps to id -2, and any other position maps through
        // SOUND_BANK_IDS.
        if(position >= soundBankNames.size() - 1)
          selectSoundBank(-2);
        else
          selectSoundBank(SoundBankUtil.SOUND_BANK_IDS[position]);
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {}
    });

    // Each bank adds a separator and then a row, so bank i's row is child 2*i+1. For example, bank
    // 3 is child 7. updateSoundBankViews and the progress methods rely on this layout.
    for(int i = 0; i < 8; i++) {
      soundBanksLayout.addView(layoutInflater.inflate(R.layout.sound_bank_separator, soundBanksLayout, false));
      int soundBankId = soundBankIds[i];

      ViewGroup soundBankLayoutView = (ViewGroup)layoutInflater.inflate(R.layout.sound_bank, soundBanksLayout, false);

      ImageView soundBankImage = (ImageView)soundBankLayoutView.findViewById(R.id.sound_bank_image);
      // checkSoundBankIndex is called before each use of soundBankId as an index or resource
      // suffix.
      SoundBankUtil.checkSoundBankIndex(soundBankId);
      soundBankImage.setImageResource(MultiTypeHolder.getResourceIdByName("soundbank_" + SoundBankUtil.SOUND_BANK_NAMES[soundBankId], "drawable"));

      TextView soundBankName = (TextView)soundBankLayoutView.findViewById(R.id.sound_bank_name);
      soundBankName.setText(SoundBankUtil.getSoundBankKey(soundBankId));

      TextView soundBankDesc = (TextView)soundBankLayoutView.findViewById(R.id.sound_bank_desc);
      SoundBankUtil.checkSoundBankIndex(soundBankId);
      soundBankDesc.setText(MultiTypeHolder.getStringByName("sound_bank_desc_" + soundBankId));

      TextView soundBankSize = (TextView)soundBankLayoutView.findViewById(R.id.sound_bank_size);
      String usedSpace = getResources().getString(R.string.used_space);
      int outputSampleRate = app.getOutputSampleRate();
      SoundBankUtil.checkSoundBankIndex(soundBankId);
      // The file size in bytes is divided twice by 1024 and rounded to one decimal. For example,
      // 15728640 bytes shows as 15.0.
      soundBankSize.setText(String.format(usedSpace, String.valueOf(AppUtils.roundTo(((double)SoundBankUtil.getSoundBankFileSize(soundBankId, outputSampleRate)) / 1024d / 1024d, 1))));

      // The last argument picks the action: 0 is preview, 1 is download and 2 is delete.
      soundBankLayoutView.findViewById(R.id.button_preview).setOnClickListener(new SoundBankClickListener(this, soundBankId, 0));
      soundBankLayoutView.findViewById(R.id.button_download).setOnClickListener(new SoundBankClickListener(this, soundBankId, 1));
      soundBankLayoutView.findViewById(R.id.button_delete).setOnClickListener(new SoundBankClickListener(this, soundBankId, 2));

      soundBanksLayout.addView(soundBankLayoutView);
    }
    updateSoundBankViews();

    new BackgroundThread(2).start();
  }

  @Override
  public void onResume() {
    SoundPreviewManager spm = SoundPreviewManager.getInstance();
    spm.preparedListener = this;
    spm.completionListener = this;
    spm.errorListener = this;

    // This starts the half-second window in which selectSoundBank ignores spinner events.
    lastSelectionTime = SystemClock.uptimeMillis();

    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("soundBankAudioPreviewIndexes", previewIndexes);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {

    SoundPreviewManager spm = SoundPreviewManager.getInstance();
    spm.preparedListener = null;
    spm.completionListener = null;
    spm.errorListener = null;

    // The listeners above are always cleared. The players are released and nulled only when the
    // activity is not being recreated for a configuration change, so a preview can keep playing
    // through a rotation.
    if(!activity.isChangingConfigurations()) {
      SoundPreviewManager previewManager = SoundPreviewManager.getInstance();
      new PlayerReleaseThread(previewManager, (MediaPlayer)previewManager.primaryPlayer).start();
      new PlayerReleaseThread(previewManager, (MediaPlayer)previewManager.secondaryPlayer).start();
      previewManager.currentPreview = null;
      previewManager.primaryPlayer = null;
      previewManager.secondaryPlayer = null;
    }

    super.onDestroy();
  }

  @Override
  public void scrollTo2(int s) {
    // Only the values 0 and 8 refresh the views, and only once isAdded() and rendered both hold.
    if(s != 0 && s != 8)
      return;
    if(!isAdded() || !rendered)
      return;
    updateSoundBankViews();
  }

  /**
   * The change is applied only when the id differs from the current bank. Choosing random again
   * while it is already active only reopens the selection dialog.
   */
  public void selectSoundBank(int soundBankId) {
    // Ignore selection events fired within half a second of resuming
    if(!skipPreviewDelay && SystemClock.uptimeMillis() < lastSelectionTime + 500)
      return;

    if(soundBankId != app.appInfo.soundBank) {

      if(soundBankId == -2) {
        ServiceNotifier.setSoundBank(soundBankId);
        activity.receiverManager.onDownloadStateChanged();
        showRandomSelectDialog();
      } else {
        // A bank whose status is -1 gets a download request before it is made current. Id 0 is
        // exempt.
        if(soundBankId != 0 && activity.receiverManager.getStatus(soundBankId) == -1)
          activity.receiverManager.requestDownload(soundBankId);
        ServiceNotifier.setSoundBank(soundBankId);
        activity.receiverManager.onDownloadStateChanged();
      }

    } else {

      if(soundBankId == -2)
        showRandomSelectDialog();

    }
  }

  public void showRandomSelectDialog() {
    // Populate list of options and list of selected items
    ArrayList<String> randomSelectItems = new ArrayList<>();
    // The field is cleared and refilled on each call so it lines up with the new item list.
    if(soundBankIds != null)
      soundBankIds.clear();
    else
      soundBankIds = new ArrayList<>();
    ArrayList<Integer> preSelectedItems = new ArrayList<>();
    int currentIndex = -1;
    // The loop stops before the random entry. A bank is offered if its id is 0 or its status is
    // neither 0 nor -1, and currentIndex counts only offered banks. For example, if the banks at
    // indexes 0, 2 and 5 qualify, dialog rows 0 to 2 map to soundBankIds entries for those three
    // banks.
    for(int index = 0; index < soundBankNames.size() - 1; index++) {
      int soundBankId = SoundBankUtil.SOUND_BANK_IDS[index];
      if(soundBankId == 0 || (activity.receiverManager.getStatus(soundBankId) != 0 && activity.receiverManager.getStatus(soundBankId) != -1)) {
        currentIndex++;
        randomSelectItems.add(soundBankNames.get(index));
        soundBankIds.add(soundBankId);

        // Offered banks not in the saved queue start out ticked.
        if(!SoundBankDownloader.isInSavedQueue(soundBankId))
          preSelectedItems.add(currentIndex);
      }
    }

    MaterialDialogBuilder dialog = new MaterialDialogBuilder(activity);
    dialog.setTitleResource(R.string.sound_bank_random_select);
    dialog.setPositiveText(R.string.dialog_ok);
    dialog.setNegativeText(R.string.dialog_cancel);

    dialog.setItems(randomSelectItems);
    dialog.selectedIndices = null;
    dialog.multiChoiceCallback = new HeaderClickListener(19, this);

    CustomDrillResult dr = new CustomDrillResult(dialog);
    Integer[] selected = preSelectedItems.toArray(new Integer[0]);
    dr.selectedIndicesList = new ArrayList<>(Arrays.asList(selected));
    MaterialDialogAdapter adapter = dr.builder.adapter;
    // The dialog is shown only when the builder has an adapter. Otherwise an error is logged and
    // nothing appears.
    if(adapter != null) {
      adapter.notifyDataSetChanged();
      dr.show();
      return;
    }
    Logger2.error("You can only use setSelectedIndices() with the default adapter implementation.");
  }

  public void deleteSoundBank(final int soundBankId) {
    // The bank is in use if it is the chosen bank, or the current pick while random is active.
    // While sessions are playing, deletion waits for them to fade out and stop.
    if(app.appInfo.soundBank == soundBankId || (app.appInfo.soundBank == -2 && activity.receiverManager.currentRandomSoundBank == soundBankId)) {
      AudioEngine audioEngine = app.audioSession;
      if(audioEngine != null && audioEngine.countActiveSessions() > 0) {
        // Wait until every session has stopped before deleting
        audioEngine.addListener(new AudioSourceListener() {
          @Override
          public void onSessionFinished() {
            // The listener removes itself once the active count reaches zero, so the deletion is
            // retried exactly once.
            if(audioEngine.countActiveSessions() == 0) {
              audioEngine.removeListener(this);
              deleteSoundBank(soundBankId);
            }
          }

          @Override
          public void onSessionStarted(NoteSession noteSession) {}
        });
        audioEngine.fadeOutSessions();
        return;
      }
    }

    // Deleting the chosen bank falls back to bank 0. Under random, a new random bank is picked
    // only if the deleted one was the current pick.
    if(app.appInfo.soundBank == soundBankId) {
      ServiceNotifier.setSoundBank(0);
      activity.receiverManager.onDownloadStateChanged();
    } else if(app.appInfo.soundBank == -2) {
      if(activity.receiverManager.currentRandomSoundBank == soundBankId)
        activity.receiverManager.chooseRandomSoundBank();
    }

    SoundBankDownloader soundBankDownloader = activity.receiverManager;
    CETActivity downloaderActivity = soundBankDownloader.activity;
    File soundBankFile = new File(SoundBankUtil.soundBankFilePath(soundBankId, soundBankDownloader.soundBank, downloaderActivity));
    if(soundBankFile.exists())
      soundBankFile.delete();
    // Status 0 makes the dropdown grey the bank, drops it from the random dialog, and brings back
    // its download button.
    soundBankDownloader.setStatus(soundBankId, 0);

    App.postToMainThread(new SwitchRunnable(10, this));
  }

  public void updateSoundBankViews() {
    int[] soundBankIds = SoundBankUtil.SOUND_BANK_IDS;

    if(!isAdded())
      return;

    int spinnerPosition = soundBankSpinner.getSelectedItemPosition();

    // Update the Sound bank spinner
    if(
      (app.appInfo.soundBank != -2 && (spinnerPosition >= 8 || app.appInfo.soundBank != soundBankIds[spinnerPosition])) ||
        (app.appInfo.soundBank == -2 && spinnerPosition != soundBankNames.size() - 1)
      ) {
      if(app.appInfo.soundBank == -2)
        soundBankSpinner.setSelection(soundBankNames.size() - 1);
      else
        soundBankSpinner.setSelection(SoundBankUtil.indexOfSoundBank(app.appInfo.soundBank));
    }
    ((ArrayAdapter) soundBankSpinner.getAdapter()).notifyDataSetChanged();

    SoundBankDownloader SBD = activity.receiverManager;

    long totalSize = 0;
    for(int i = 0; i < 8; i++) {
      int soundBankId = soundBankIds[i];

      ViewGroup soundBankLayout = (ViewGroup) soundBanksLayout.getChildAt(2 * i + 1);

      Button btnDownload = (Button)soundBankLayout.findViewById(R.id.button_download);
      Button btnDelete = (Button)soundBankLayout.findViewById(R.id.button_delete);
      MaterialProgressBar downloadProgressBar = (MaterialProgressBar)soundBankLayout.findViewById(R.id.sound_bank_download_progress_bar);

      View soundBankSize = soundBankLayout.findViewById(R.id.sound_bank_size);
      View soundBankSizeDesc = soundBankLayout.findViewById(R.id.sound_bank_size_desc);

      if(soundBankId == 0) {
        btnDownload.setVisibility(View.GONE);
        downloadProgressBar.setVisibility(View.INVISIBLE);
        btnDelete.setVisibility(View.GONE);

        soundBankSizeDesc.setVisibility(View.GONE);
        soundBankSize.setVisibility(View.GONE);
      } else {
        // Status 2 shows a cancel button with the progress bar. Status 3 shows a queued label with
        // an indeterminate bar. Status 1 hides the download button. Status -1 shows a disabled
        // checking button. Any other status shows the download button.
        if(SBD.getStatus(soundBankId) == 2) {
          btnDownload.setVisibility(View.VISIBLE);
          downloadProgressBar.setVisibility(View.VISIBLE);

          btnDownload.setEnabled(true);
          btnDownload.setText(R.string.sound_bank_button_cancel);
        } else if(SBD.getStatus(soundBankId) == 3) {
          btnDownload.setVisibility(View.VISIBLE);
          downloadProgressBar.setVisibility(View.VISIBLE);
          downloadProgressBar.setIndeterminate(true);

          btnDownload.setEnabled(true);
          btnDownload.setText(R.string.sound_bank_button_queued);
        } else if(SBD.getStatus(soundBankId) == 1) {
          btnDownload.setVisibility(View.GONE);
          downloadProgressBar.setVisibility(View.INVISIBLE);
          downloadProgressBar.setIndeterminate(true);
        } else if(SBD.getStatus(soundBankId) == -1) {
          btnDownload.setVisibility(View.VISIBLE);
          btnDownload.setEnabled(false);
          downloadProgressBar.setVisibility(View.VISIBLE);
          downloadProgressBar.setIndeterminate(true);
          btnDownload.setText(R.string.sound_bank_button_checking);
        } else {
          btnDownload.setVisibility(View.VISIBLE);
          downloadProgressBar.setVisibility(View.INVISIBLE);
          downloadProgressBar.setIndeterminate(true);

          btnDownload.setEnabled(true);
          btnDownload.setText(R.string.sound_bank_button_download);
        }

        // The delete button appears only for status 1.
        if(SBD.getStatus(soundBankId) == 1)
          btnDelete.setVisibility(View.VISIBLE);
        else
          btnDelete.setVisibility(View.GONE);

        // The used-space total counts every bank whose status is neither 0 nor -1, including ones
        // still downloading or queued.
        if(SBD.getStatus(soundBankId) != 0 && SBD.getStatus(soundBankId) != -1)
          totalSize += SoundBankUtil.getSoundBankFileSize(soundBankId, app.getOutputSampleRate());
      }
    }

    // This is checked again because getResources on a fragment that is no longer attached throws
    // IllegalStateException.
    if(!isAdded())
      return;

    ((TextView)fragmentView.findViewById(R.id.used_space)).setText(String.format(getResources().getString(R.string.used_space), String.valueOf(AppUtils.roundTo(((double)totalSize) / 1024d / 1024d, 2))));

    App.postToBackgroundThread(new IntEvent(22));
  }

  public void setPreviewProgressVisible(int soundBankId, boolean visible) {
    if(!isAdded() || soundBanksLayout == null)
      return;

    // Every preview bar is hidden first, so at most one is visible after the call.
    for(int i = 0; i < 8; i++) {
      View soundBankLayout = soundBanksLayout.getChildAt(2 * i + 1);
      View previewProgressBar = soundBankLayout.findViewById(R.id.sound_bank_preview_progress_bar);
      previewProgressBar.setVisibility(View.GONE);
    }

    ViewGroup soundBankLayout = (ViewGroup) soundBanksLayout.getChildAt(2 * SoundBankUtil.indexOfSoundBank(soundBankId) + 1);
    View previewProgressBar = soundBankLayout.findViewById(R.id.sound_bank_preview_progress_bar);
    previewProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setDownloadProgress(float progress, int soundBankId, boolean indeterminateFlag) {
    int soundBankIndex = SoundBankUtil.indexOfSoundBank(soundBankId);
    if(soundBankIndex == -1 || soundBanksLayout == null)
      return;

    ViewGroup soundBankLayout = (ViewGroup) soundBanksLayout.getChildAt(2 * soundBankIndex + 1);
    if(soundBankLayout == null)
      return;

    MaterialProgressBar downloadProgressBar = (MaterialProgressBar)soundBankLayout.findViewById(R.id.sound_bank_download_progress_bar);
    if(downloadProgressBar == null)
      return;

    // Any progress below 1 keeps the bar indeterminate. For example, 0.5 stays indeterminate,
    // while 42.7 becomes determinate and shows 42 because the cast truncates.
    downloadProgressBar.setIndeterminate(indeterminateFlag || progress < 1);

    // The two-argument setProgress, which animates the change, exists only from API level 24.
    if(Build.VERSION.SDK_INT >= 24)
      downloadProgressBar.setProgress((int) progress, true);
    else
      downloadProgressBar.setProgress((int)progress);
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    // Passing bank 0 with false hides every preview bar, including bank 0's.
    setPreviewProgressVisible(0, false);
  }

  @Override
  public void onCompletion(MediaPlayer player) {}

  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    setPreviewProgressVisible(0, false);
    MessageLogger.showMessage(R.string.sound_bank_preview_error);
    return true;
  }

}
