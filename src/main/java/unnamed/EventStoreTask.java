/*
 * Backs three callbacks with one class. The kind value picks the branch, and the three Object
 * fields are cast to match that branch. Kind 2 comes from the removal constructor and is handled
 * by removeUsers. That method builds a remote request whose reply goes to RemoveUsersCallback.
 * onResult either queues a background save of a custom drill (kind 1) or builds a Play Store
 * subscription URL and opens it through the current activity.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgramSimpleUser;
import com.zalberio.completetrainerapps.fragments.customdrills.CustomDrillFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One class serves several callbacks. kind selects what onResult and removeUsers do: 1 saves a
 * custom drill, 2 removes custom program users, any other kind opens the store's subscription
 * page. state, input and extra hold the captured values and are cast differently for each kind.
 */
public final class EventStoreTask implements ResultCallback6 {
   public final int kind;
   public final Object state;
   public final Object input;
   public final Object extra;

   /**
    * Fixes kind at 2 so that removeUsers can cast state to the user list, input to the program id
    * and extra to the transport target.
    */
   public EventStoreTask(CustomProgramManager manager, List users, String programId, TransportTarget target) {
      this.kind = 2;
      this.state = users;
      this.input = programId;
      this.extra = target;
   }

   /** Removes the checked users of a custom program (kind 2); selected indexes the user list. */
   public void removeUsers(Integer[] selected) {
      List users = (List) this.state;
      String programId = (String) this.input;
      TransportTarget target = (TransportTarget) this.extra;
      ArrayList userIds = new ArrayList();
      // An empty selection sends no request and shows no dialog.
      if (selected.length > 0) {
         int length = selected.length;
         for (int i = 0; i < length; i++) {
            // Each selected value is an index into the user list, and the user's UID becomes a
            // string id; an index outside the list throws from get.
            userIds.add("" + ((CustomProgramSimpleUser) users.get(selected[i].intValue())).userUID);
         }
         CETActivity activity = App.instance.currentActivity;
         // Without a current activity nothing is shown and no request is sent, even though the ids
         // were collected.
         if (activity != null) {
            // Picks the singular or plural message from the number of ids, for example one id
            // shows removing_user.
            if (userIds.size() == 1) {
               activity.showProgressDialog(true, R.string.removing_user, false, null);
            } else {
               activity.showProgressDialog(true, R.string.removing_users, false, null);
            }
            SyncManager api = App.instance.getSyncState();
            // Sends the ids with the signed-in user's UID and secret; the callback gets the same
            // ids and the target to handle the reply.
            api.api.removeCustomProgramUsers(userIds, programId, api.user.getUID(), api.user.getSecret()).enqueue(new RemoveUsersCallback(userIds, target));
         }
      }
   }

   @Override
   public void onResult(CustomDrillResult result) {
      int kind = this.kind;
      Object extra = this.extra;
      Object input = this.input;
      Object state = this.state;
      switch (kind) {
         case 1:
            CustomDrillFragment fragment = (CustomDrillFragment) state;
            CustomDrill drill = (CustomDrill) input;
            Runnable onSaved = (Runnable) extra;
            // The save runs off the calling thread under a named task; the fragment, drill and
            // onSaved runnable are handed on unchanged.
            BackgroundTasks.getInstance().post("CustomDrillFragment.saveCustomDrillIfNeeded", new SaveDrillAction(fragment, drill, onSaved, 1));
            return;
         default:
            LicenseManager licenseManager = (LicenseManager) state;
            String sku = (String) input;
            CETActivity activity = (CETActivity) extra;
            // Creates the store provider on first use and keeps it on the license manager, so
            // later calls reuse it.
            if (licenseManager.paddleHelper == null) {
               licenseManager.paddleHelper = new GooglePlayStoreProvider(licenseManager);
            }

            licenseManager.paddleHelper.getClass();
            String appPackage;
            // The SKU suffix picks the app package, so an SKU ending in _cmrt or _crt links to
            // that app's subscription, and an unknown suffix falls back to the general
            // subscriptions page.
            if (sku.endsWith("_cet")) {
               appPackage = "com.zalberio.completeeartrainer".concat("");
            } else if (sku.endsWith("_cmrt")) {
               appPackage = "com.zalberio.completemusicreadingtrainer".concat("");
            } else if (sku.endsWith("_crt")) {
               appPackage = "com.zalberio.completerhythmtrainer".concat("");
            } else {
               appPackage = null;
            }

            String url;
            if (appPackage != null) {
               // For example, SKU abc_crt gives ...subscriptions?sku=abc_crt&package= followed by
               // the package chosen above.
               url = StringFormatter.concat("https://play.google.com/store/account/subscriptions?sku=", sku, "&package=", appPackage);
            } else {
               url = "https://play.google.com/store/account/subscriptions";
            }

            // A URL starting with http is opened with a VIEW intent; any other text is shown to
            // the user in a dialog instead.
            if (url.startsWith("http")) {
               Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));

               // startActivity throws when no installed app can handle the URL, and the catch logs
               // it rather than crashing.
               try {
                  activity.startActivity(intent);
               } catch (Exception e) {
                  MessageLogger.log("No app found to handle intent");
               }
            } else {
               SoundBankUtil.showMessageDialog(activity, "Subscription management", "To manage your subscription please go to: ".concat(url));
            }
            return;
      }
   }

   /**
    * General constructor for kind 1 and the subscription branch; the caller must pass values whose
    * types match the casts in onResult.
    */
   public EventStoreTask(Object state, Object input, Object extra, int kind) {
      this.kind = kind;
      this.state = state;
      this.input = input;
      this.extra = extra;
   }
}
