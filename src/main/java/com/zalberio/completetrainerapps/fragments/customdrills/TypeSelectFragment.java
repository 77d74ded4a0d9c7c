/*
 * Lets the user choose a custom drill type from a spinner and routes to the chooser screen for
 * that type. Spinner position p stands for type p + 1. onCreateView preselects the drill's type,
 * else the last stored preference, else type 2. onStop stores the current choice back into that
 * preference.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import java.util.ArrayList;
import java.util.Objects;

import unnamed.AppUtils;
import unnamed.CustomDrill;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.Screen;

public class TypeSelectFragment extends CustomDrillFragment {

  public Spinner typeSpinner;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    super.onCreateView(inflater, container, savedInstanceState);

    if(!onCreateContentView(container, R.layout.fragment_drill_type_select)) {
      return null;
    }

    TextView title = (TextView) fragmentView.findViewById(R.id.custom_drill_form_title);
    title.setText(AppUtils.wrapText(18, 4, title.getText().toString()));

    typeSpinner = (Spinner) fragmentView.findViewById(R.id.type);

    ArrayList<String> typeTitles = new ArrayList<>();
    int resId;
    int n = 0;
    // Collects titles from string resources drill_type_1, drill_type_2 and so on, stopping at the
    // first missing name, so types are numbered from 1 without gaps.
    do {
      n++;
      resId = MultiTypeHolder.getResourceIdByName("drill_type_" + n, "string");
      if(resId != 0)
        typeTitles.add(getResources().getString(resId));
    } while(resId != 0);
    ArrayAdapter<String> typeSpinnerAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, typeTitles);
    typeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    typeSpinner.setAdapter(typeSpinnerAdapter);

    int drillType = customDrill != null ? customDrill.type : 0;
    if(drillType == 0)
      drillType = App.getIntPref("lastCustomDrillType", 0);
    if(drillType == 0)
      drillType = 2; // default

    typeSpinner.setSelection(drillType - 1);

    return fragmentView;
  }

  @Override
  public final void onStop() {
    if(fragmentView != null) {
      // ArrayAdapter item ids equal positions, so the id plus one is the type.
      App.setIntPref("lastCustomDrillType", (int) typeSpinner.getSelectedItemId() + 1);
    }

    super.onStop();
  }

  @Override
  public final void onNextClicked() {
    int type = (int) typeSpinner.getSelectedItemId() + 1;
    // A different type discards any choices already made in the drill; keeping the same type keeps
    // them.
    if (customDrill == null || type != customDrill.type) {
      // Changing the drill type, we need to reset the custom drill object
      customDrill = new CustomDrill(type);
    }
    NavigationManager navMgr = NavigationManager.getInstance();
    Screen nextScreen = null;
    // Types 1 to 3 go to intervals, 4 to 6 to chords, 7 to 9 to scales, and 10 and 11 straight to
    // options.
    switch (type) {
      case 1:
      case 2:
      case 3:
        nextScreen = Screen.INTERVAL_CHOOSER;
        break;
      case 4:
      case 5:
      case 6:
        nextScreen = Screen.CHORD_CHOOSER;
        break;
      case 7:
      case 8:
      case 9:
        nextScreen = Screen.SCALE_CHOOSER;
        break;
      case 10:
      case 11:
        nextScreen = Screen.OPTIONS;
        break;
    }
    // A type outside 1 to 11, such as one from a twelfth drill_type string, leaves nextScreen null
    // and this throws NullPointerException.
    Objects.requireNonNull(nextScreen);
    navMgr.goToScreen2(nextScreen, uuid, buildDrillArguments());
  }

  @Override
  public final boolean isFullScreen() {
    return false;
  }

}
