package com.zalberio.completeeartrainer.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import g.a.a.k.a;
import lib.common.util.Analytics;
import lib.common.util.ColorUtils;

import java.util.Calendar;

public class AboutFragment extends BaseFragment {

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState
  ) {
    super.onCreateView(inflater, container, savedInstanceState);

    rootView = inflateBaseLayout(
      R.layout.fragment_base,
      R.layout.fragment_about,
      container
    );

    // On tablets, the scroll view is limited to a maximum height
    if (activity.screen.isTablet()) {
      // The cap applies only when the available height exceeds about_maxHeight, so a screen
      // shorter than the cap keeps the layout's own height.
      int contentHeight =
        activity.screen.getHeightPixels() -
        activity.screen.getStatusBarHeight() -
        activity.screen.getStatusBarHeight();

      int limitedHeight = getResources().getDimensionPixelSize(
        R.dimen.about_maxHeight
      );

      if (contentHeight > limitedHeight) {
        ScrollView scrollView = (ScrollView) rootView.findViewById(
          R.id.scrollView
        );

        // Writing the height into the existing params and setting them back makes the scroll view
        // lay out again at the fixed cap.
        ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
        layoutParams.height = limitedHeight;
        scrollView.setLayoutParams(layoutParams);
      }
    }

    // If the package lookup fails, the version text view keeps whatever text the layout gives it.
    try {
      PackageInfo pInfo = activity
        .getPackageManager()
        .getPackageInfo(activity.getPackageName(), 0);

      ((TextView) rootView.findViewById(R.id.version_number)).setText(
        pInfo.versionName
      );
    } catch (PackageManager.NameNotFoundException e) {}

    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    String copyrightYear = "2014";
    if (currentYear > 2014) {
      copyrightYear = copyrightYear + "-" + currentYear;
    }

    TextView copyrightTextView = ((TextView) rootView.findViewById(
      R.id.copyright
    ));

    copyrightTextView.setText(
      String.format(
        getResources().getString(R.string.copyright),
        copyrightYear
      )
    );

    TextView textView = (TextView) rootView.findViewById(R.id.rate_the_app);
    // An UnderlineSpan over the whole text, from 0 to its length, makes it read as a link. The
    // same three steps repeat for the feedback and changelog texts.
    SpannableString ss = new SpannableString(textView.getText());
    ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
    textView.setText(ss);
    textView.setOnClickListener(this);

    textView = (TextView) rootView.findViewById(R.id.send_us_feedback);
    ss = new SpannableString(textView.getText());
    ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
    textView.setText(ss);
    textView.setOnClickListener(this);

    textView = (TextView) rootView.findViewById(R.id.changelog);
    ss = new SpannableString(textView.getText());
    ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
    textView.setText(ss);
    textView.setOnClickListener(this);

    rootView.findViewById(R.id.facebook_button).setOnClickListener(this);
    rootView.findViewById(R.id.twitter_button).setOnClickListener(this);
    rootView.findViewById(R.id.instagram_button).setOnClickListener(this);

    // We use the same background image as the results screen
    ImageView backgroundImage = (ImageView) rootView.findViewById(
            R.id.background_image
    );

    Analytics.loadAssetImage("drill_results_background.png", backgroundImage);
    // A zero from a.w0 leaves the image untinted. Any other value is applied with SRC_IN, which
    // paints the image's visible pixels in that color and keeps its transparency.
    int tintColor = a.w0(activity, R.attr.App_DrillResultsBackgroundImageTint);
    if (tintColor != 0) {
      backgroundImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    return rootView;
  }

  @Override
  public boolean useBackgroundImage() {
    return false;
  }

  @Override
  public boolean hasOptionsMenu() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    activity.hideProgress();
  }

  @Override
  public void onPause() {
    // We use the same background image as the results screen
    View backgroundImage = rootView.findViewById(R.id.background_image);
    // Clearing the animation here pairs with startAnimation in onResume, so it does not keep
    // running while the fragment is paused.
    backgroundImage.clearAnimation();

    super.onPause();
  }

  @Override
  public void onResume() {
    // We use the same background image animation as the results screen
    Animation backgroundAnimation = AnimationUtils.loadAnimation(
      activity,
      R.anim.drillresults_background
    );

    // A fresh animation is loaded on every resume.
    View backgroundImage = rootView.findViewById(R.id.background_image);
    backgroundImage.startAnimation(backgroundAnimation);

    super.onResume();
  }

  /**
   * If no installed app handles the intent, the exception is logged rather than thrown, so a
   * missing mail client or browser does not crash the screen.
   */
  public void startIntentSafely(Intent intent) {
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // No installed apps cat handle this action
      ColorUtils.log("No valid app found");
    }
  }

  @Override
  public void onClick(View view) {
    // Taps that arrive after the fragment is detached are ignored, because getResources and
    // activity are used below.
    if (!isAdded()) {
      return;
    }

    Intent intent;
    switch (view.getId()) {
      case R.id.send_us_feedback:
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/email");
        intent.putExtra(
          Intent.EXTRA_EMAIL,
          new String[] { "hello@musicapp.example" }
        );
        // The subject embeds the version name and stays null if the package lookup fails. The
        // chooser is passed through startIntentSafely, so if no mail app exists only a log line
        // results.
        String subject = null;
        try {
          PackageInfo pInfo = activity
            .getPackageManager()
            .getPackageInfo(activity.getPackageName(), 0);
          subject =
            String.format(
              getResources().getString(R.string.feedback_subject),
              pInfo.versionName
            );
        } catch (PackageManager.NameNotFoundException e) {}
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startIntentSafely(
          Intent.createChooser(
            intent,
            getResources().getString(R.string.feedback_title)
          )
        );
        break;

      case R.id.rate_the_app:
        ColorUtils.rateApp(activity);
        break;

      case R.id.changelog:
        intent = new Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://musicapp.example/changelog/android/")
        );
        startIntentSafely(intent);
        break;

      case R.id.facebook_button:
        String facebookUrl = "https://www.facebook.com/" + "examplemusicapp";
        try {
          ApplicationInfo info = activity
            .getPackageManager()
            .getApplicationInfo("com.facebook.katana", 0);
          if (info.enabled) {
            if (
              activity
                .getPackageManager()
                .getPackageInfo("com.facebook.katana", 0).versionCode >=
              3002850
            ) {
              intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("fb://facewebmodal/f?href=" + facebookUrl)
              );
            } else {
              intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("fb://page/examplemusicapp")
              );
            }
            startActivity(intent);
          }
        } catch (Exception e) {
          intent = a.k0(facebookUrl);
          startIntentSafely(intent);
        }
        break;

      case R.id.twitter_button:
        try {
          // startActivity throws when no app handles the app URI, and the catch then opens the web
          // profile.
          intent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("twitter://user?screen_name=ExampleMusicApp")
          );
          startActivity(intent);
        } catch (Exception e) {
          intent = a.k0(
            "https://twitter.com/ExampleMusicApp"
          );
          startIntentSafely(intent);
        }
        break;

      case R.id.instagram_button:
        try {
          Intent instagram = new Intent(Intent.ACTION_VIEW);
          // getPackageInfo throws NameNotFoundException when the app is missing, so the
          // explicit-package intent is sent only if the app is installed, and the browser intent
          // is sent otherwise.
          if (
            activity
              .getPackageManager()
              .getPackageInfo("com.instagram.android", 0) !=
            null
          ) {
            instagram.setData(Uri.parse("http://instagram.com/_u/examplestudio"));
            instagram.setPackage("com.instagram.android");
            startActivity(instagram);
          }
        } catch (Exception e) {
          Intent instagramBrowser = a.k0(
            "https://www.instagram.com/examplestudio/"
          );
          startIntentSafely(instagramBrowser);
        }
        break;
    }
  }
}
