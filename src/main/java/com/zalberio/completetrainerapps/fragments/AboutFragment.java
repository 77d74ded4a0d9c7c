package com.zalberio.completetrainerapps.fragments;

import androidx.core.graphics.Insets;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import java.util.Calendar;

import unnamed.AppHolder;
import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.MessageLogger;
import unnamed.MultiTypeHolder;

public class AboutFragment extends BaseFragment {

    public AboutFragment() {
        super();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        fragmentView = inflateFragment(R.layout.fragment_base, R.layout.fragment_about, container);

        int appName2LinesResourceId =
                MultiTypeHolder.getResourceIdByName("app_name_two_lines",
                "string");

        // An id of 0 is treated as "no such resource", so the title from the layout stays.
        if (appName2LinesResourceId != 0) {
            TextView title =
                    (TextView) fragmentView.findViewById(R.id.title);
            title.setText(appName2LinesResourceId);
        }

        TextView version =
                (TextView) fragmentView.findViewById(R.id.version_number);
        try {
            String versionName = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            // If the package lookup fails, the version view keeps whatever text the layout gave
            // it.
            version.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // We can't put any meaningful values here
        }

        // For example, in 2025 the result is "2014-2025". If the device clock says 2014 or
        // earlier, it is just "2014".
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String copyrightYears = "2014";
        if (year > 2014) {
            copyrightYears += "-" + year;
        }

        TextView copyright =
                (TextView) fragmentView.findViewById(R.id.copyright);
        copyright.setText(String.format(getResources().getString(R.string.copyright),
                copyrightYears));

        TextView rateTheApp =
                (TextView) fragmentView.findViewById(R.id.rate_the_app);
        AppUtils.underline(rateTheApp);
        // Every link and button registers this fragment, so all of their clicks arrive in onClick
        // and are told apart by view id.
        rateTheApp.setOnClickListener(this);

        TextView sendFeedback =
                (TextView) fragmentView.findViewById(R.id.send_us_feedback);
        AppUtils.underline(sendFeedback);
        sendFeedback.setOnClickListener(this);

        TextView changelog =
                (TextView) fragmentView.findViewById(R.id.changelog);
        AppUtils.underline(changelog);
        changelog.setOnClickListener(this);

        TextView privacyPolicy =
                (TextView) fragmentView.findViewById(R.id.privacy_policy);
        AppUtils.underline(privacyPolicy);
        privacyPolicy.setOnClickListener(this);

        fragmentView.findViewById(R.id.facebook_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.bluesky_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.instagram_button).setOnClickListener(this);

        ImageView backgroundImage =
                (ImageView) fragmentView.findViewById(R.id.background_image);
        ImageLoader.load("drill_results_background.png", backgroundImage);
        int color = AppUtils.resolveThemeData
                (R.attr.App_DrillResultsBackgroundImageTint, activity);
        // A resolved color of 0 is taken to mean no tint attribute, so the image stays untinted.
        if (color != 0) {
            AppUtils.tintImage(backgroundImage, color);
        }

        // Called here so the tablet height limit also applies when the view is first created.
        onShown();

        return fragmentView;
    }

    @Override
    public final void onPause() {
        View imageView = fragmentView
                .findViewById(R.id.background_image);
        // Stops the background animation while the fragment is paused. onResume starts a new one.
        imageView.clearAnimation();

        super.onPause();
    }

    @Override
    public final void onResume() {
        // A fresh animation is loaded on every resume, because onPause cleared the previous one.
        Animation an = AnimationUtils
                .loadAnimation(activity, R.anim.drillresults_background);
        View imageView = fragmentView
                .findViewById(R.id.background_image);
        imageView.startAnimation(an);

        super.onResume();
    }

    @Override
    public final boolean isRefreshEnabled() {
        // Tells the base class that refresh is not enabled on this screen.
        return false;
    }

    @Override
    public final void onShown() {
        if (activity.setupHelper.isTablet()) {
            Insets systemInsets = AppHolder.getInstance().getSystemInsets();
            int sidePanelHeight = activity.setupHelper.getViewportHeight();
            int actionBarHeight = activity.setupHelper.getActionBarHeight();
            // For example, a viewport of 1600, an action bar of 112 and insets of 48 and 96 leave
            // 1344. With a max of 1000 the scroll view is set to 1000. When the space is not
            // larger than the max, the layout height is not changed.
            int availableHeight = sidePanelHeight - actionBarHeight -
                    systemInsets.top - systemInsets.bottom;
            int maxHeight = getResources().getDimensionPixelSize(R.dimen
                    .about_maxHeight);
            if (availableHeight > maxHeight) {
                ScrollView scrollView = (ScrollView) fragmentView
                        .findViewById(R.id.scrollView);
                ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
                lp.height = maxHeight;
                scrollView.setLayoutParams(lp);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // Ignores clicks once the fragment is detached, since getResources and startActivity need
        // an attached fragment.
        if (!isAdded())
            return;

        int id = v.getId();
        if (id == R.id.rate_the_app) {
            MultiTypeHolder.openPlayStore(activity);

        } else if (id == R.id.send_us_feedback) {
            // Stays null if the version lookup fails, and is then passed to sendEmail as null.
            String emailSubject = null;

            try {
                String appVersion = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName;
                emailSubject = String.format(getResources().getString(R.string
                        .feedback_subject), appVersion);
            } catch (PackageManager.NameNotFoundException e) {
                // We can't put any meaningful values here
            }

            MultiTypeHolder.sendEmail(activity, emailSubject);

        } else if (id == R.id.changelog) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://app.example/changelog/android/"));
            try {
                // startActivity throws when no installed app can handle the link. The catch only
                // logs it.
                startActivity(intent);
            } catch(Exception e) {
                MessageLogger.log("No app found to handle intent");
            }

        } else if (id == R.id.privacy_policy) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://app.example/privacy_policy.html"));
            try {
                startActivity(intent);
            } catch(Exception e) {
                MessageLogger.log("No app found to handle intent");
            }

        } else if (id == R.id.facebook_button) {
            Intent intent = AppUtils.browserIntent("https://www.facebook.com" +
                    "/sampleapp");
            try {
                startActivity(intent);
            } catch(Exception e) {
                MessageLogger.log("No app found to handle intent");
            }

        } else if (id == R.id.bluesky_button) {
            // Try to open the Bluesky app directly
            try {
                Intent blueskyIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("bluesky://profile/vendor.example"));
                // An unhandled custom scheme makes startActivity throw, which leads to the web
                // fallback below.
                startActivity(blueskyIntent);
            } catch (Exception e) {
                // If Bluesky app is not installed,
                // try to open the profile in a browser
                Intent intent = AppUtils.browserIntent("https://bsky.app/profile/vendor.example");
                try {
                    // If the browser fallback also fails, the click only logs and nothing shows to
                    // the user.
                    startActivity(intent);
                } catch(Exception e2) {
                    MessageLogger.log("No app found to handle intent");
                }
            }

        } else if (id == R.id.instagram_button) {
            Intent intent = AppUtils.browserIntent("https://www.instagram.com" +
                    "/samplevendor");
            try {
                startActivity(intent);
            } catch(Exception e) {
                MessageLogger.log("No app found to handle intent");
            }

        }
    }
}
