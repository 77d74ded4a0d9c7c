/*
 * Lets the user pick which scales a custom drill uses, shown as a list of toggle buttons in one or
 * two columns. onCreateView builds a fixed list of Scale objects and marks those whose type is in
 * the drill's stored "scales" array. The marks live in scaleSelected, which matches scales index
 * by index. updateSelectedScales turns the marks back into scaleTypes. onStop stores that array as
 * the last-saved values for the drill type, while onNextClicked and onDrillSaved check it and
 * write it into the drill before navigating or saving.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.musictheory.IntervalCache;
import com.zalberio.musictheory.Scale;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.CustomDrill;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.Screen;
import unnamed.ScaleButtonListener;
import unnamed.SoundBankUtil;
import unnamed.SwitchRunnable;
import unnamed.MiscHelpers;

public class ScaleChooserFragment extends CustomDrillFragment {

  /**
   * Shared by every Scale built in onCreateView.
   */
  public final IntervalCache intervalCache = new IntervalCache();
  /**
   * Type ids of the selected scales in scales-list order, or null when none is selected;
   * updateSelectedScales rebuilds it from scaleSelected.
   */
  public Integer[] scaleTypes;
  /**
   * One flag per entry of scales, at the same index.
   */
  public boolean[] scaleSelected;
  public LinearLayout leftColumn, rightColumn, currentColumn;
  public final ArrayList<Scale> scales = new ArrayList<>();

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    if (!onCreateContentView(container, R.layout.fragment_scale_chooser)) {
      return null;
    }

    TextView title = (TextView) fragmentView.findViewById(R.id.custom_drill_form_title);
    title.setText(AppUtils.wrapText(18, 3, title.getText().toString()));

    // List order fixes display order, button ids and the order of scaleTypes; type ids are not in
    // numeric order, for example 8 and 28 sit between 15 and 7.
    scales.add(new Scale(0, intervalCache));
    scales.add(new Scale(1, intervalCache));
    scales.add(new Scale(2, intervalCache));
    scales.add(new Scale(3, intervalCache));
    scales.add(new Scale(4, intervalCache));
    scales.add(new Scale(5, intervalCache));
    scales.add(new Scale(6, intervalCache));
    scales.add(new Scale(9, intervalCache));
    scales.add(new Scale(10, intervalCache));
    scales.add(new Scale(11, intervalCache));
    scales.add(new Scale(12, intervalCache));
    scales.add(new Scale(13, intervalCache));
    scales.add(new Scale(14, intervalCache));
    scales.add(new Scale(15, intervalCache));
    scales.add(new Scale(8, intervalCache));
    scales.add(new Scale(28, intervalCache));
    scales.add(new Scale(7, intervalCache));
    scales.add(new Scale(16, intervalCache));
    scales.add(new Scale(17, intervalCache));
    scales.add(new Scale(18, intervalCache));
    scales.add(new Scale(19, intervalCache));
    scales.add(new Scale(20, intervalCache));
    scales.add(new Scale(21, intervalCache));
    scales.add(new Scale(22, intervalCache));
    scales.add(new Scale(23, intervalCache));
    scales.add(new Scale(24, intervalCache));
    scales.add(new Scale(25, intervalCache));
    scales.add(new Scale(26, intervalCache));
    scales.add(new Scale(27, intervalCache));
    scales.add(new Scale(29, intervalCache));
    scales.add(new Scale(30, intervalCache));

    scaleSelected = new boolean[scales.size()];

    scaleTypes = customDrill.getIntegerArray("scales");
    // After a restore, the drill's own array is ignored and the selection onStop() stored last for
    // this drill type is used instead.
    if (scaleTypes == null || savedInstanceState != null) {
      // Fall back to the last saved values for this drill type
      CustomDrill savedPreferences = new CustomDrill(CustomDrill.getLastSaved(customDrill.type));
      scaleTypes = savedPreferences.getIntegerArray("scales");
    }

    if (activity.setupHelper.isSingleColumn()) {
      currentColumn = (LinearLayout) fragmentView.findViewById(R.id.scales);
    } else {
      leftColumn = (LinearLayout) fragmentView.findViewById(R.id.scales_leftCol);
      rightColumn = (LinearLayout) fragmentView.findViewById(R.id.scales_rightCol);
      currentColumn = leftColumn;
    }

    for (int i = 0; i < scales.size(); i++) {
      Scale scale = scales.get(i);
      Resources resources = getResources();

      // Creating scale button
      Button scaleButton = (Button) layoutInflater.inflate(R.layout.form_list_button, null);
      scaleButton.setText(MultiTypeHolder.getInstance().formatMarkup(
          MiscHelpers.getScaleName(resources, scale.getType()), false));
      // Ids run from 711 to 741 for the 31 scales, so the id minus 711 is the index into scales
      // and scaleSelected.
      scaleButton.setId(i + 711);
      scaleButton.setOnClickListener(new ScaleButtonListener(15, this));

      if (activity.setupHelper.isDualColumn()) {
        // The right column starts at the rounded-up half: with 31 scales that is 15 + 1 = 16, so
        // indices 0 to 15 go left and 16 to 30 go right.
        int rightColStart = (scales.size() / 2) + (scales.size() % 2);
        if (i >= rightColStart)
          currentColumn = rightColumn;
      }

      currentColumn.addView(scaleButton);

      // A scale is marked only if its type appears in scaleTypes; types in the array that match no
      // listed scale are dropped when updateSelectedScales rebuilds it.
      boolean enabled = false;
      if (scaleTypes != null) {
        for (int enabledType : scaleTypes) {
          if (enabledType == scale.getType()) {
            scaleSelected[i] = true;
            enabled = true;
            break;
          }
        }
      }

      // The separator after each button reflects that button's initial selected state.
      currentColumn.addView(createSeparator(enabled));
    }

    return fragmentView;
  }

  @Override
  public final void onStop() {
    if (fragmentView != null) {
      // Runs first so the stored array reflects the current marks rather than what was loaded.
      updateSelectedScales();

      // Store the current selection as the last saved values for this drill type
      CustomDrill customDrill = new CustomDrill(CustomDrill.getLastSaved(this.customDrill.type));
      customDrill.setType(this.customDrill.type);
      if (scaleTypes != null) {
        customDrill.putIntegerArray("scales", scaleTypes);
      } else {
        customDrill.removeProperty("scales");
      }
      CustomDrill.setLastSaved(this.customDrill.type, customDrill.serialize());
    }

    super.onStop();
  }

  @Override
  public final void onNextClicked() {
    updateSelectedScales();

    if (scaleTypes != null) {
      // Drill type 7 accepts any non-empty selection; every other type needs 2 to 14 scales, so
      // for example 15 selected shows the too-many warning and stays on this screen.
      if (customDrill.type != 7 && scaleTypes.length < 2) {
        SoundBankUtil.showCustomDrillWarning(this.activity, R.string.custom_drill_not_enough_scales_selected);
        return;
      }
      if (customDrill.type != 7 && scaleTypes.length > 14) {
        SoundBankUtil.showCustomDrillWarning(this.activity, R.string.custom_drill_too_many_scales_selected);
        return;
      }
      customDrill.putIntegerArray("scales", scaleTypes);
      NavigationManager.getInstance().goToScreen2(Screen.OPTIONS, uuid, buildDrillArguments());
    } else if (customDrill.type == 7) {
      SoundBankUtil.showCustomDrillWarning(this.activity, R.string.custom_drill_no_scale_selected);
    } else {
      SoundBankUtil.showCustomDrillWarning(this.activity, R.string.custom_drill_not_enough_scales_selected);
    }
  }

  @Override
  public final void onDrillSaved() {
    updateSelectedScales();
    if (hasDrill()) {
      // Same limits as onNextClicked; an invalid selection leaves the drill unchanged and only
      // unregisters from the bus.
      if (scaleTypes == null || (customDrill.type != 7 && scaleTypes.length < 2) ||
          (customDrill.type != 7 && scaleTypes.length > 14)) {
        unregisterFromBus();
        return;
      }

      customDrill.putIntegerArray("scales", scaleTypes);
      saveCustomDrillIfNeeded(new SwitchRunnable(6, this));
    } else {
      // Without an existing drill the selection is written unchecked, and an empty selection
      // removes the property, before going back.
      if (scaleTypes != null) {
        customDrill.putIntegerArray("scales", scaleTypes);
      } else {
        customDrill.removeProperty("scales");
      }
      NavigationManager.getInstance().goBack2(
          1, uuid, buildDrillArguments(), true);
    }
  }

  public final void updateSelectedScales() {
    int selectedCount = 0;
    for (boolean enabled : scaleSelected) {
      if (enabled)
        selectedCount++;
    }

    // The array is reused when the count is unchanged and overwritten in place.
    if (scaleTypes == null || selectedCount != scaleTypes.length) {
      scaleTypes = new Integer[selectedCount];
    }

    if (selectedCount > 0) {
      int n = 0;
      // Filled in list order, not click order: if indices 0 and 14 are marked, scaleTypes becomes
      // {0, 8}.
      for (int i = 0; i < scaleSelected.length; i++) {
        if (scaleSelected[i]) {
          Scale scale = scales.get(i);
          scaleTypes[n] = scale.getType();
          n++;
        }
      }
    } else {
      scaleTypes = null;
    }
  }
}
