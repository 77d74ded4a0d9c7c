/*
 * Builds and refreshes the account screen shown as a full-screen dialog. It covers the avatar,
 * name, email, full-version purchase, cloud sync status and billing, school membership and account
 * actions. onCreateContent looks up every view, wires the click listeners and draws the screen
 * once from the cached sync user with updateViews. It then calls reloadUser, whose sync callback
 * runs updateViews again when it succeeds. Name changes, leaving a school and deleting the account
 * make blocking API calls on their own worker threads, while settings changes are queued
 * asynchronously and end in another reloadUser.
 */
package com.zalberio.completetrainerapps.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.UserLicense;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.BackgroundThread;
import unnamed.ChainSolver;
import unnamed.CloudSyncManager;
import unnamed.CustomDrillResult;
import unnamed.DrillParser;
import unnamed.ImageLoader;
import unnamed.LicenseManager;
import unnamed.MaterialDialogBuilder;
import unnamed.MessageLogger;
import unnamed.MyAccountClickListener;
import unnamed.MyAccountResultCallback;
import unnamed.NavigationManager;
import unnamed.ResultContract;
import unnamed.SoundBankUtil;
import unnamed.SwitchChangeListener;
import unnamed.SyncCallback;
import unnamed.SyncManager;
import unnamed.ActionClickListener;
import unnamed.ArrayUtils;
import unnamed.StringUtils;

/**
 * Every visible state is derived from app.getSyncState().user and the license manager each time
 * updateViews runs, so the view fields hold no data of their own between redraws.
 */
public class MyAccountFragment extends FullScreenDialogFragment {

    /**
     * Registered in onCreate with a MyAccountResultCallback bound to this fragment, so results
     * come back to this instance.
     */
    public ActivityResultLauncher<Intent> resultLauncher;


    public CircleImageView avatarImage;
    public TextView nameText, emailText;
    public AppCompatImageView fullVersionIcon;
    public Button fullVersionButton;
    public TextView fullVersionText;
    public TextView cloudSyncUnavailable;
    public SwitchCompat cloudSyncSwitch;
    public TextView cloudSyncDesc;
    public TableLayout cloudSyncTable;
    public TableRow cloudSyncStatusRow, cloudSyncBillingRow;
    public TextView cloudSyncLastSync, cloudSyncSubscription, cloudSyncNextBilling, changeSubscriptionIncentive;
    public Button refreshButton;
    public Button changeSubscriptionButton;
    public AppCompatImageView schoolSeparator;
    public TextView schoolDesc, schoolNameText;
    public Button leaveSchoolButton;
    public Button signOutButton, deleteAccountButton;

    /**
     * Kept so onPause can dismiss the name dialog while it is still showing.
     */
    public CustomDrillResult userNameDialog;
    /**
     * Avatar uid of the user as it was when the screen first opened; it is saved and restored
     * across recreation instead of being read again from the sync user.
     */
    public String originalAvatar;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration happens in onCreate, before the fragment is started, which is when the
        // activity result API accepts registerForActivityResult.
        MyAccountResultCallback callback = new MyAccountResultCallback(this);
        ResultContract contract = new ResultContract(1);
        // The launcher is registered once per fragment instance (contract kind 1: start for a result).
        resultLauncher = registerForActivityResult(contract, callback);
    }

    @Override
    public final void onPause() {
        // This prevents a leak
        Dialog dialog = userNameDialog;
        // The dialog is dismissed only when it exists and is showing; the field keeps its
        // reference afterwards.
        if (dialog != null && dialog.isShowing()) {
            userNameDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public final void onCreateContent(Bundle savedInstanceState) {
        // Reference to the views
        avatarImage = (CircleImageView) mainContentLayout.findViewById(R.id.avatar_image);
        nameText = (TextView) mainContentLayout.findViewById(R.id.name);
        emailText = (TextView) mainContentLayout.findViewById(R.id.email);
        fullVersionIcon = (AppCompatImageView) mainContentLayout.findViewById(R.id.full_version_icon);
        fullVersionButton = (Button) mainContentLayout.findViewById(R.id.button_full_version);
        fullVersionText = (TextView) mainContentLayout.findViewById(R.id.full_version_text);
        cloudSyncUnavailable = (TextView) mainContentLayout.findViewById(R.id.cloud_sync_unavailable);
        cloudSyncSwitch = (SwitchCompat) mainContentLayout.findViewById(R.id.cloud_sync_switch);
        cloudSyncDesc = (TextView) mainContentLayout.findViewById(R.id.cloud_sync_desc);
        cloudSyncTable = (TableLayout) mainContentLayout.findViewById(R.id.cloud_sync_table_layout);
        cloudSyncStatusRow = (TableRow) mainContentLayout.findViewById(R.id.cloud_sync_table_status_row);
        TableRow cloudSyncLastSyncRow = (TableRow) mainContentLayout.findViewById(R.id.cloud_sync_table_last_sync_row);
        TableRow cloudSyncSubscriptionRow = (TableRow) mainContentLayout.findViewById(R.id.cloud_sync_table_subscription_row);
        cloudSyncBillingRow = (TableRow) mainContentLayout.findViewById(R.id.cloud_sync_table_next_billing_row);
        cloudSyncLastSync = (TextView) mainContentLayout.findViewById(R.id.cloud_sync_table_last_sync);
        cloudSyncSubscription = (TextView) mainContentLayout.findViewById(R.id.cloud_sync_table_subscription);
        cloudSyncNextBilling = (TextView) mainContentLayout.findViewById(R.id.cloud_sync_table_next_billing);
        changeSubscriptionIncentive = (TextView) mainContentLayout.findViewById(R.id.change_subscription_incentive);
        refreshButton = (Button) mainContentLayout.findViewById(R.id.button_refresh);
        changeSubscriptionButton = (Button) mainContentLayout.findViewById(R.id.button_change_subscription);
        schoolSeparator = (AppCompatImageView) mainContentLayout.findViewById(R.id.separator_school);
        schoolDesc = (TextView) mainContentLayout.findViewById(R.id.school_desc);
        schoolNameText = (TextView) mainContentLayout.findViewById(R.id.school_desc_name);
        leaveSchoolButton = (Button) mainContentLayout.findViewById(R.id.button_leave_school);
        signOutButton = (Button) mainContentLayout.findViewById(R.id.button_sign_out);
        deleteAccountButton = (Button) mainContentLayout.findViewById(R.id.button_delete_account);

        // Restore the instance state
        if(savedInstanceState == null) {
            // On a fresh start there may be no signed-in user, in which case originalAvatar stays
            // null.
            originalAvatar = null;
            if(app.getSyncState().user != null) {
                originalAvatar = app.getSyncState().user.getAvatarUid();
            }
        } else {
            // After recreation the saved value wins, so an avatar changed in the meantime does not
            // replace the first one.
            originalAvatar = savedInstanceState.getString("originalAvatar");
        }

        // Show the titles in title case
        TextView fullVersionTitle = (TextView) mainContentLayout.findViewById(R.id.full_version_title);
        String title = fullVersionTitle.getText().toString();
        // Empty titles are left as they are; others are lowercased first and then passed to
        // ChainSolver.toTitleCase.
        if (!StringUtils.isEmpty(title)) {
            title = title.toLowerCase();
            title = ChainSolver.toTitleCase(title, null);
        }
        fullVersionTitle.setText(title);

        TextView cloudSyncTitle = (TextView) mainContentLayout.findViewById(R.id.cloud_sync_title);
        title = cloudSyncTitle.getText().toString();
        if (!StringUtils.isEmpty(title)) {
            title = title.toLowerCase();
            title = ChainSolver.toTitleCase(title, null);
        }
        cloudSyncTitle.setText(title);

        TextView title2 = (TextView) mainContentLayout.findViewById(R.id.cloud_sync_table_status_title);
        // Each table label gets a trailing colon, so a label read as "Status" becomes "Status:".
        title2.setText(title2.getText() + ":");
        title2 = (TextView) mainContentLayout.findViewById(R.id.cloud_sync_table_last_sync_title);
        title2.setText(title2.getText() + ":");
        title2 = (TextView) mainContentLayout.findViewById(R.id.cloud_sync_table_subscription_title);
        title2.setText(title2.getText() + ":");
        title2 = (TextView) mainContentLayout.findViewById(R.id.cloud_sync_table_next_billing_title);
        title2.setText(title2.getText() + ":");

        // Set the listeners
        mainContentLayout.findViewById(R.id.avatar_image_layout).setOnClickListener(new MyAccountClickListener(this, 4));

        // Each MyAccountClickListener gets this fragment and a distinct action code (0 to 9 across
        // the screen), which selects what that listener does.
        nameText.setOnClickListener(new MyAccountClickListener(this, 6));
        emailText.setOnClickListener(new MyAccountClickListener(this, 7));

        fullVersionButton.setOnClickListener(new MyAccountClickListener(this, 8));

        cloudSyncDesc.setOnClickListener(new MyAccountClickListener(this, 9));

        // Refresh is the one button here that uses ActionClickListener rather than
        // MyAccountClickListener, and it is given no reference to this fragment.
        refreshButton.setOnClickListener(new ActionClickListener(1));
        changeSubscriptionButton.setOnClickListener(new MyAccountClickListener(this, 0));

        leaveSchoolButton.setOnClickListener(new MyAccountClickListener(this, 1));

        signOutButton.setOnClickListener(new MyAccountClickListener(this, 2));

        deleteAccountButton.setOnClickListener(new MyAccountClickListener(this, 3));

        // The screen is drawn next from the cached user, then reloadUser asks for fresh data and
        // redraws when the sync succeeds.
        mainContentLayout.findViewById(R.id.footer_text).setOnClickListener(new MyAccountClickListener(this, 5));

        // Update the views
        updateViews();

        // Get the user data
        reloadUser();

    }

    /**
     * Only originalAvatar is saved; every other value is rebuilt from the sync state in
     * onCreateContent.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Save our instance variables
        outState.putString("originalAvatar", originalAvatar);

        // Call the superclass
        super.onSaveInstanceState(outState);
    }

    @Override
    public final View createContentView(ViewGroup container) {
        // Create and return the main content view
        return layoutInflater.inflate(R.layout.full_screen_dialog_my_account, container, false);
    }

    /**
     * Requires a non-null sync user, because the dialog is filled with that user's current name.
     */
    public final void showUserNameDialog() {
        MaterialDialogBuilder builder = new MaterialDialogBuilder(activity);
        builder.title = getResources().getString(R.string.username_title);
        // Text input with word capitalization and auto-correction
        builder.inputType = 40961;
        builder.setNegativeText(R.string.dialog_cancel);
        builder.setPositiveText(R.string.dialog_ok);
        // The dialog enforces the same APIUser name length limits that OnUserNameEditedThread
        // checks again before sending.
        builder.setInputLimits(APIUser.NAME_MINIMUM_LENGTH, APIUser.NAME_MAXIMUM_LENGTH, AppUtils.resolveThemeData(R.attr.App_InputDialog_InvalidColor, activity));
        // The entered text goes to MyAccountListener with code 0.
        builder.setInput(app.getSyncState().user.getName(), new MyAccountListener(this, 0));

        CustomDrillResult tempUserName = new CustomDrillResult(builder);
        tempUserName.show();
        // The field is set only after show(), so onPause can dismiss the dialog that is on screen.
        userNameDialog = tempUserName;
    }

    public final void reloadUser() {
        // ReloadUserCallback receives the result; a success redraws the screen through
        // updateViews.
        app.getSyncState().sync(1, activity, new ReloadUserCallback(this), false, null, true);
    }

    public final void updateViews() {
        APIUser user = app.getSyncState().user;

        // With no signed-in user the screen closes itself, and the rest of the method never
        // touches a null user.
        if(user == null) {
            NavigationManager.getInstance().goBackOne(uuid);
            return;
        }

        // The full-version flag is taken from licenseStateKnown; it decides the purchase row and
        // all cloud sync rows below.
        boolean fullVersionUnlocked = app.activityTracker.licenseStateKnown;
        boolean cloudSyncActive = CloudSyncManager.isCloudSyncAvailable();

        // Any active license counts as paid, which selects the paid subscription text, the billing
        // row and the manage-subscription wording.
        boolean hasLicense = app.activityTracker.getActiveLicense() != null;

        // The avatar image
        boolean loadedAvatar = false;
        String avatarPath = SyncManager.getAvatarPath(user);
        if(avatarPath != null) {
            File file = new File(avatarPath);
            if(file.exists()) {
                ImageLoader.load("file://" + SyncManager.getAvatarPath(user), avatarImage);
                loadedAvatar = true;
            }
        }
        if(!loadedAvatar) {
            avatarImage.setImageResource(R.drawable.no_avatar);
        }

        // The name
        nameText.setText(user.getNameOrDefaultName());

        // The email
        emailText.setVisibility(View.VISIBLE);
        // The email is preferred; without it the sign-in method is shown through the signed_in_via
        // format, and with neither the field is hidden.
        if(!TextUtils.isEmpty(user.getEmail())) {
            emailText.setText(user.getEmail());
        } else if(!TextUtils.isEmpty(user.hasSignedInVia())) {
            emailText.setText(String.format(getResources().getString(R.string.signed_in_via), user.hasSignedInVia()));
        } else {
            emailText.setVisibility(View.GONE);
        }

        // The Full App Version message
        androidx.core.widget.ImageViewCompat.setImageTintList(fullVersionIcon, ColorStateList.valueOf(fullVersionUnlocked ? AppUtils.resolveThemeData(R.attr.BGS_Green, activity) : Color.WHITE));
        // The buy button appears only while the full version is not unlocked, and the unlocked
        // text appears only once it is.
        fullVersionButton.setVisibility(fullVersionUnlocked ? View.GONE : View.VISIBLE);
        if(!fullVersionUnlocked) {
            // If no price is known for the "full_app_unlock" product, the button shows the plain
            // buy label without a price.
            String price = App.instance.activityTracker.getPrice("full_app_unlock");
            if(price != null) {
                fullVersionButton.setText(String.format(getResources().getString(R.string.dialog_buy_with_price), price));
            } else {
                fullVersionButton.setText(R.string.dialog_buy);
            }
        }
        fullVersionText.setVisibility(fullVersionUnlocked ? View.VISIBLE : View.GONE);

        // The Cloud Sync message
        cloudSyncUnavailable.setVisibility(fullVersionUnlocked ? View.GONE : View.VISIBLE);
        // The switch and its description are for non-students only. For example, an unlocked
        // student with cloud sync off sees no switch, yet still sees the table because the next
        // rule admits students.
        int cloudSyncVisibility = (fullVersionUnlocked && !user.isAStudent()) ? View.VISIBLE : View.GONE;
        cloudSyncSwitch.setVisibility(cloudSyncVisibility);
        cloudSyncDesc.setVisibility(cloudSyncVisibility);

        // The Cloud Sync info and buttons, if full version
        int cloudSyncActiveVisibility = (fullVersionUnlocked && (cloudSyncActive || user.isAStudent())) ? View.VISIBLE : View.GONE;
        // The table, refresh button and change-subscription button share one visibility: full
        // version unlocked and either cloud sync active or the user a student.
        cloudSyncTable.setVisibility(cloudSyncActiveVisibility);
        refreshButton.setVisibility(cloudSyncActiveVisibility);
        changeSubscriptionButton.setVisibility(cloudSyncActiveVisibility);
        // The incentive appears only with that section, and then only if the user has an active
        // license or holds no "cmt_lifetime_access" license among the verified ones.
        changeSubscriptionIncentive.setVisibility((cloudSyncActiveVisibility != View.GONE && (hasLicense || !App.instance.activityTracker.hasActiveLicense("cmt_lifetime_access", App.instance.activityTracker.verifiedLicenses))) ? View.VISIBLE : View.GONE);

        // The listener is removed first because setChecked fires the change listener; without
        // this, syncing the switch to the current state would be handled as a user toggle.
        cloudSyncSwitch.setOnCheckedChangeListener(null);
        cloudSyncSwitch.setChecked(cloudSyncActive);
        cloudSyncSwitch.setOnCheckedChangeListener(new SwitchChangeListener(2, this));

        // Status
        if(cloudSyncActiveVisibility == View.VISIBLE) {
            // Hidden for students
            cloudSyncStatusRow.setVisibility(user.isAStudent() ? View.GONE : View.VISIBLE);

            // Last Sync
            String lastSyncText = "-";
            // The preference holds seconds, so it is scaled to milliseconds for Date; a stored
            // 1500 becomes 1,500,000 ms. A value of 0 means never, which leaves the text as "-".
            long lastSync = 1000L * App.getLongPref("lastSuccessfulCloudSync", 0L);
            if (lastSync > 0L) {
                Date d = new Date(lastSync);
                lastSyncText = DateFormat.getDateFormat(activity).format(d) + ", " + DateFormat.getTimeFormat(activity).format(d);
            }
            cloudSyncLastSync.setText(lastSyncText);

            // Subscription
            cloudSyncSubscription.setText(getResources().getString(!hasLicense ? R.string.subscription_free : R.string.subscription_paid));
            // Free users have no billing date, so the row is hidden and the license scan below is
            // skipped.
            if (!hasLicense) {
                cloudSyncBillingRow.setVisibility(View.GONE);
            } else {
                // Next Billing
                LicenseManager licenseManager = app.activityTracker;
                long nextBilling;
                long latestExpiration;
                // verifiedLicenses is read only while holding licenseManager.licenseLock, and the
                // scan finishes before the lock is released.
                synchronized (licenseManager.licenseLock) {
                    ArrayList licenses = licenseManager.verifiedLicenses;
                    int size = licenses.size();
                    nextBilling = 0L;
                    latestExpiration = 0L;
                    for (int index = 0; index < size; index++) {
                        UserLicense userLicense = (UserLicense) licenses.get(index);
                        // Only the cloud sync licenses count
                        if (ArrayUtils.indexOf(AppConfig.cloudSyncFeatureKeys, userLicense.sku) == -1) {
                            continue;
                        }
                        // Licenses without a positive expiration time take no part in either
                        // maximum.
                        long expirationTime = userLicense.expirationTime;
                        if (expirationTime > 0L) {
                            if (expirationTime > latestExpiration) {
                                latestExpiration = expirationTime;
                            }
                            // Licenses with status 10 or 11 are left out of the next billing
                            int status = userLicense.status;
                            // nextBilling keeps the latest expiration among licenses with a status
                            // other than 10 or 11, while latestExpiration counts every cloud sync
                            // license.
                            if (status != 10 && status != 11 && expirationTime > nextBilling) {
                                nextBilling = expirationTime;
                            }
                        }
                    }
                }
                // Otherwise take the latest expiration time of any cloud sync license
                if (nextBilling <= 0L) {
                    // Example: license A expires at 200 with status 10 and license B at 150 with
                    // status 0, giving nextBilling 150. With only A, nextBilling stays 0 and falls
                    // back to 200.
                    if (latestExpiration > 0L) {
                        nextBilling = latestExpiration;
                    } else {
                        nextBilling = 0L;
                    }
                }
                // When no cloud sync license has a positive expiration, the billing row is hidden
                // rather than showing an epoch date.
                if (nextBilling <= 0L) {
                    cloudSyncBillingRow.setVisibility(View.GONE);
                } else {
                    cloudSyncBillingRow.setVisibility(View.VISIBLE);
                    // Only the date is shown for billing, unlike last sync, which adds the time.
                    String nextBillingText = DateFormat.getDateFormat(activity).format(new Date(nextBilling));
                    cloudSyncNextBilling.setText(nextBillingText);
                }
            }
        }

        // Update the text of changeSubscriptionIncentive
        if (!hasLicense) {
            // This text is set even when the incentive is hidden, so it is already right whenever
            // the section becomes visible.
            changeSubscriptionIncentive.setText(R.string.change_subscription_incentive);
        } else {
            changeSubscriptionIncentive.setText(String.format(getResources().getString(R.string.manage_subscription_incentive), "vendor-site.example"));
        }

        // School info and buttons
        schoolSeparator.setVisibility(user.isAStudent() ? View.VISIBLE : View.GONE);
        // The separator, description, school name and leave button all appear only for students.
        schoolDesc.setVisibility(user.isAStudent() ? View.VISIBLE : View.GONE);
        schoolNameText.setVisibility(user.isAStudent() ? View.VISIBLE : View.GONE);
        leaveSchoolButton.setVisibility(user.isAStudent() ? View.VISIBLE : View.GONE);

        // School Name
        if(user.isAStudent() && !schoolNameText.getText().equals(user.getSchoolName())) {
            // The school name is written only when it differs from the current text.
            schoolNameText.setText(user.getSchoolName());
        }

    }

    /**
     * The changed fields are sent asynchronously and the response is handled by
     * UpdateSettingsCallback. This requires a non-null sync user.
     */
    public final void updateSettings(HashMap data) {
        // Send the changed settings to the API
        SyncManager sync = app.getSyncState();
        // Both the user uid and the secret come from the current sync user and are sent with each
        // request.
        Call<API.Envelope<APIUser>> apiCall = sync.api.updateUserData(data, sync.user.getUID(), sync.user.getSecret());
        apiCall.enqueue(new UpdateSettingsCallback(this));
    }

    @Override
    public final void scrollTo2(int scrollTo) {
        // Codes 0 through 6 all redraw the screen, and any other code does nothing.
        switch (scrollTo) {
            case 0: // FALLTHROUGH
            case 1: // FALLTHROUGH
            case 2: // FALLTHROUGH
            case 3: // FALLTHROUGH
            case 4: // FALLTHROUGH
            case 5: // FALLTHROUGH
            case 6:
                updateViews();
                break;
        }
    }

    /**
     * Runs the name change off the main thread, because it uses the blocking Call.execute.
     */
    public final class OnUserNameEditedThread extends Thread {

        public final MyAccountFragment fragment = MyAccountFragment.this;

        /**
         * Text taken from the name dialog, which may be null; run then returns without a request.
         */
        public final CharSequence newName;

        public OnUserNameEditedThread(CharSequence newName) {
            this.newName = newName;
        }

        @Override
        public final void run() {
            if (newName == null) {
                return;
            }

            // The name is trimmed before checking, so "  Ann  " is sent and compared as "Ann".
            String newNameS = newName.toString().trim();

            SyncManager sync = app.getSyncState();
            // Nothing is sent when there is no user, when the trimmed length is outside the
            // APIUser limits, or when the name equals the current one.
            if (sync.user == null || newNameS.length() < APIUser.NAME_MINIMUM_LENGTH || newNameS.length() > APIUser.NAME_MAXIMUM_LENGTH || newNameS.equals(sync.user.getName())) {
                return;
            }
            Call<API.Envelope<Object>> apiCall = sync.api.updateUserName(newNameS, sync.user.getUID(), sync.user.getSecret());
            Response<API.Envelope<Object>> response = null;
            try {
                // On an IOException, response stays null and the check below is reached.
                response = apiCall.execute();
            } catch (IOException e) {
                MessageLogger.showMessage(R.string.error_api_general_short);
            }
            // Success needs an HTTP success, a non-null body and envelope status 0, the same test
            // used by every API response in this fragment.
            if (response != null && response.isSuccessful() && response.body() != null && response.body().status == 0) {
                // The follow-up runs on the main thread through AvatarTaskRunnable with the new
                // name and code 2.
                App.postToMainThread(new AvatarTaskRunnable(this, newNameS, 2));
            } else {
                MessageLogger.showMessage(R.string.error_api_general_short);
            }
        }
    }

    /**
     * Leaves the student's school with a blocking API call on this worker thread.
     */
    public final class LeaveSchoolThread extends Thread {

        @Override
        public final void run() {
            SyncManager sync = app.getSyncState();
            APIUser user = sync.user;
            // Non-students and signed-out users send no request.
            if (user == null || !user.isAStudent()) {
                return;
            }

            Call<API.Envelope<Object>> apiCall = sync.api.leaveSchool(user.getSchoolUid(), sync.user.getUID(), sync.user.getSecret());
            try {
                Response<API.Envelope<Object>> response = apiCall.execute();
                // After leaving, reloadUser fetches the user again, and its callback redraws the
                // screen without the school rows.
                if (response.isSuccessful() && response.body() != null && response.body().status == 0) {
                    MessageLogger.showMessage(R.string.school_leave_successful);
                    reloadUser();
                    return;
                }
            } catch (IOException ignored) {}

            // Reached on a failed HTTP response, a null body, a nonzero status or an IOException.
            MessageLogger.showMessage(R.string.school_leave_error);
        }
    }

    /**
     * Deletes the account with a blocking API call on this worker thread.
     */
    public final class ReallyReallyDeleteAccountThread extends Thread {

        @Override
        public final void run() {
            SyncManager sync = app.getSyncState();
            APIUser user = sync.user;
            if (user == null) {
                return;
            }

            // The user's uid and secret are read from the sync user captured above.
            Call<API.Envelope<Object>> apiCall = sync.api.deleteUser(user.getUID(), sync.user.getSecret());
            try {
                Response<API.Envelope<Object>> response = apiCall.execute();
                if (response.isSuccessful() && response.body() != null && response.body().status == 0) {
                    // After a confirmed deletion it starts BackgroundThread(0), returns to the
                    // main screen and shows a success alert.
                    new BackgroundThread(0).start();
                    NavigationManager.getInstance().goToMainScreen(uuid);
                    SoundBankUtil.showAlertDialog(activity, 0, R.string.my_account_delete_successful, 0, null);
                    return;
                }
            } catch (IOException ignored) {}

            // Reached on a failed HTTP response, a null body, a nonzero status or an IOException;
            // the user stays on this screen.
            SoundBankUtil.showAlertDialog(activity, 0, R.string.my_account_delete_error, 0, null);
        }
    }

    /**
     * This handles sync results for reloadUser. Success redraws the account views, and an error shows
     * a message only while the fragment is added.
     */
    private static class ReloadUserCallback extends SyncCallback {
        /**
         * Holds a strong reference to the fragment for as long as the sync keeps this callback.
         */
        public final MyAccountFragment fragment;

        public ReloadUserCallback(MyAccountFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onError() {
            // Without this check an error arriving after the fragment was removed would still show
            // a message.
            if(fragment.isAdded())
                MessageLogger.showMessage(R.string.error_api_general_short);
        }

        @Override
        public final void onSuccess() {
            // Redraws from the refreshed sync user; if that user is gone, updateViews closes the
            // screen.
            fragment.updateViews();
        }

    }

    /**
     * Retrofit callback for updateSettings. A confirmed update triggers reloadUser instead of
     * using the returned user directly.
     */
    private static class UpdateSettingsCallback
        implements Callback<API.Envelope<APIUser>>
    {

        public final MyAccountFragment fragment;

        public UpdateSettingsCallback(MyAccountFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public final void onFailure(Call call, Throwable throwable)
        {
            // A network or conversion failure shows the same short error as a rejected response.
            MessageLogger.showMessage(R.string.error_api_general_short);
        }

        @Override
        public final void onResponse(Call call, Response response)
        {
            // An HTTP failure or an empty body ends here before the envelope status is read.
            if(!response.isSuccessful() || response.body() == null)
            {
                MessageLogger.showMessage(R.string.error_api_general_short);
                return;
            }
            // A nonzero envelope status counts as a rejected update.
            if(((API.Envelope)response.body()).status != 0)
            {
                MessageLogger.showMessage(R.string.error_api_general_short);
            } else
            {
                // Reloading applies the new settings through the sync state, whose success
                // callback then redraws the views.
                fragment.reloadUser();
            }
        }
    }

}
