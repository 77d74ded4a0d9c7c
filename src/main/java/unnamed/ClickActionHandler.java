/*
 * One click listener that dispatches on an action code to several behaviors: starting a
 * subscription purchase from a dialog, sending a support email, opening a custom program,
 * forwarding a popup click, or playing an interval, chord or scale on a theory screen. What
 * payload and target hold depends on action, and each case casts them to the types it expects. A
 * mismatched pair therefore fails with ClassCastException only when the view is clicked.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.MainFragment;
import com.zalberio.completetrainerapps.fragments.TheoryFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomTrainingFragment;
import com.zalberio.musictheory.Chord;
import com.zalberio.musictheory.Interval;
import com.zalberio.musictheory.IntervalCache;
import com.zalberio.musictheory.Note;
import com.zalberio.musictheory.Scale;

import java.util.ArrayList;

public final class ClickActionHandler implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value outside 0 to 4 falls to the theory playback branch.
     */
    public final int action;
    public final Object payload;
    public final Object target;

    /**
     * Builds the email support handler (action 1); note that this takes target first, unlike the
     * general constructor.
     */
    public ClickActionHandler(Activity target, CustomDrillResult payload) {
        this.action = 1;
        this.target = target;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        // Every branch of the default case except a scale spec clears this.
        boolean playAsScale = true;
        Object target = this.target;
        Object payload = this.payload;
        switch (action) {
            case 0: {
                CustomDrillResult dialog = (CustomDrillResult) payload;
                CompoundButton button = (RadioButton) target;
                // The dialog is dismissed before the purchase attempt, whether or not a purchase
                // is launched.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                boolean checked = button.isChecked();
                App app = App.instance;
                // A purchase is started only when no active license exists.
                if (app.activityTracker.getActiveLicense() == null) {
                    LicenseManager purchaseManager = app.activityTracker;
                    // A checked radio button selects the yearly SKU,
                    // cloud_sync_and_web_access_cet_yearly; unchecked uses the id without the
                    // suffix.
                    String sku = "cloud_sync_and_web_access_cet".concat(checked ? "_yearly" : "");
                    // The helper is created lazily; if it is still null afterwards, no purchase is
                    // launched.
                    if (purchaseManager.paddleHelper == null) {
                        purchaseManager.initPaddleHelper();
                    }
                    GooglePlayStoreProvider connection = purchaseManager.paddleHelper;
                    if (connection != null) {
                        String lastProductId = connection.lastPurchaseSku;
                        purchaseManager.launchPaddlePurchase(sku);
                    }
                }
                return;
            }
            case 1: {
                Activity activity = (Activity) target;
                CustomDrillResult dialog = (CustomDrillResult) payload;
                // The email is sent before the dialog is dismissed.
                MultiTypeHolder.sendEmail(activity, "Cannot afford the full version");
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            }
            case 2: {
                BaseFragment fragment = (CustomTrainingFragment) payload;
                CustomProgram program = (CustomProgram) target;
                // Navigates with a null second argument and the fragment's uuid as the origin.
                NavigationManager.getInstance().navigateToCustomProgram(program, null, fragment.uuid);
                return;
            }
            case 3: {
                BaseFragment fragment = (MainFragment) payload;
                CustomProgram program = (CustomProgram) target;
                String uid = program.getUID();
                boolean withChapters = program.isWithChapters();
                Bundle bundle = new Bundle();
                bundle.putString("customProgramUID", uid);
                // Programs with chapters open the chapter list, and others open the drill list,
                // both keyed by the program UID in the bundle.
                NavigationManager.getInstance().goToScreen2(withChapters ? Screen.CUSTOM_PROGRAM_CHAPTERS : Screen.CUSTOM_PROGRAM_DRILLS,
                        fragment.uuid, bundle);
                return;
            }
            case 4: {
                PopupWindow popup = (PopupWindow) payload;
                ((View.OnClickListener) target).onClick(view);
                popup.dismiss();
                return;
            }
            default: {
                TheoryFragment fragment = (TheoryFragment) payload;
                // target is a spec split on '|', whose first field is interval, chord or scale,
                // for example interval|a|b|harmonic, chord|n|inversion or scale|n.
                String s = (String) target;
                IntervalCache intervalCache = fragment.playInterval;
                Note rootNote = fragment.playNote;
                ArrayList<Note> notes = new ArrayList<>();
                String[] parts = s.split("\\|");
                View lastView = fragment.selectedView;
                // Clicking the same view again retries randomizeNote until the note or the
                // alteration differs, so a repeated click never replays the same root.
                if (view == lastView) {
                    int note = rootNote.getNote();
                    int alteration = rootNote.getAlteration();
                    // Repeat until the root note actually changes
                    do {
                        fragment.randomizeNote(rootNote);
                    } while (rootNote.getNote() == note && rootNote.getAlteration() == alteration);
                } else {
                    // The first click on any view randomizes the root, while switching to another
                    // view keeps the current root.
                    if (lastView == null) {
                        fragment.randomizeNote(rootNote);
                        }
                    fragment.selectedView = view;
                }
                // This is the default gap between notes; only a harmonic interval sets it to 0.
                int noteDelay = 435;
                if (parts[0].equals("interval")) {
                    Interval interval = new Interval(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    notes.add(rootNote);
                    notes.add(interval.addTo(rootNote));
                    // The fourth field is optional, and only the exact word harmonic changes the
                    // delay.
                    if (parts.length >= 4 && parts[3].equals("harmonic")) {
                        noteDelay = 0;
                    }
                    playAsScale = false;
                } else if (parts[0].equals("chord")) {
                    Chord chord = new Chord(Integer.parseInt(parts[1]), intervalCache);
                    // The inversion defaults to 0 when the spec has no third field.
                    int inversion = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                    chord.getPosition(rootNote, inversion, 0, notes, null);
                    playAsScale = false;
                } else if (parts[0].equals("scale")) {
                    new Scale(Integer.parseInt(parts[1]), intervalCache).getNotes(rootNote, notes, true);
                } else {
                    playAsScale = false;
                }
                AudioEngine engine = fragment.app.startAudioPlayback();
                engine.playNoteSequence(playAsScale, noteDelay, engine.getLatencyMs(), notes);
                return;
            }
        }
    }

    /**
     * General constructor with the arguments in the order action, payload, target.
     */
    public ClickActionHandler(int action, Object payload, Object target) {
        this.action = action;
        this.payload = payload;
        this.target = target;
    }
}
