package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.fragments.LevelsFragment;
import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.ScaleChooserFragment;
import com.zalberio.completetrainerapps.fragments.drills.ScaleRecognitionFragment;
import com.zalberio.completetrainerapps.fragments.drills.ScaleSpellingRecognitionFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One Runnable type serves many posted tasks. action picks the branch, and target must have the
 * type that branch casts to, or run throws ClassCastException.
 */
public final class SwitchRunnable implements Runnable {
    public final int action;
    public final Object target;

    public SwitchRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = this.action;
        Object obj = this.target;
        switch (i) {
            case 0:
                LevelsFragment levelsFragment = (LevelsFragment) obj;
                // Acts only while the fragment is still attached, since the task may run after it
                // detaches.
                if (levelsFragment.isAttached()) {
                    levelsFragment.activity.initHelper("overlay_helper_section_score");
                    return;
                }
                return;
            case 1:
                LicenseManager licenseManager = (LicenseManager) obj;
                // Each run starts a new thread.
                new UnlockFetchThread(licenseManager).start();
                return;
            case 2:
                MaterialButton.a((MaterialButton) obj);
                return;
            case 3:
                // Does nothing until the overlay layout exists and has a first child.
                ViewGroup viewGroup = ((OverlayHelper) obj).overlayLayout;
                if (viewGroup != null) {
                    View viewGroupChildAt0 = viewGroup.getChildAt(0);
                    if (viewGroupChildAt0 != null) {
                        viewGroup.getChildAt(0).setVisibility(0);
                        viewGroup.getChildAt(1).setVisibility(0);
                        return;
                    }
                    return;
                }
                return;
            case 4:
                LifecycleHolder lifecycleHolder = (LifecycleHolder) obj;
                androidx.lifecycle.a aVar = lifecycleHolder.registry;
                // ON_PAUSE goes out only when pauseCount is zero. ON_STOP also requires that pause
                // was dispatched, so stop is not sent without a prior pause.
                if (lifecycleHolder.pauseCount == 0) {
                    lifecycleHolder.pauseDispatched = true;
                    aVar.d(LifecycleEvent.ON_PAUSE);
                }
                if (lifecycleHolder.stopCount == 0 && lifecycleHolder.pauseDispatched) {
                    aVar.d(LifecycleEvent.ON_STOP);
                    lifecycleHolder.stopDispatched = true;
                    return;
                }
                return;
            case 5:
                ((ListenerOwner) obj).notifyListeners();
                return;
            case 6:
                ((ScaleChooserFragment) obj).refreshScales();
                return;
            case 7:
                ScaleRecognitionFragment scaleRecognitionFragment = (ScaleRecognitionFragment) obj;
                ArrayList arrayList = scaleRecognitionFragment.scales2;
                // The pending scale list is swapped in and laid out only while attached and while
                // the activity's setupHelper exists. Otherwise it is ignored.
                if (scaleRecognitionFragment.isAttached()) {
                    CETActivity cETActivity = scaleRecognitionFragment.activity;
                    if (cETActivity == null || cETActivity.setupHelper == null) {
                        return;
                    }
                    scaleRecognitionFragment.scales = arrayList;
                    scaleRecognitionFragment.layoutScaleList();
                    return;
                }
                return;
            case 8:
                ScaleSpellingRecognitionFragment scaleSpellingRecognitionFragment = (ScaleSpellingRecognitionFragment) obj;
                ArrayList arrayList2 = scaleSpellingRecognitionFragment.scales4;
                // Same rule as action 7, applied to the spelling fragment.
                if (scaleSpellingRecognitionFragment.isAttached()) {
                    CETActivity cETActivity2 = scaleSpellingRecognitionFragment.activity;
                    if (cETActivity2 == null || cETActivity2.setupHelper == null) {
                        return;
                    }
                    scaleSpellingRecognitionFragment.scales = arrayList2;
                    scaleSpellingRecognitionFragment.layoutScaleList();
                    return;
                }
                return;
            case 9:
                SideSheetHolder sideSheetHolder = (SideSheetHolder) obj;
                // The pending flag is cleared first, even when nothing further happens.
                sideSheetHolder.pending = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) sideSheetHolder.sheet;
                DragHelper viewDragHelper = sideSheetBehavior.i;
                if (viewDragHelper != null && viewDragHelper.continueSettling()) {
                    sideSheetHolder.hideChild(sideSheetHolder.child);
                    return;
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.x(sideSheetHolder.child);
                    return;
                } else {
                    return;
                }
            case 10:
                ((SoundBanksFragment) obj).updateSoundBankViews();
                return;
            case 11:
                ((TextInputLayout) obj).p.requestLayout();
                return;
            case 12:
                // The pending reference is cleared before the state is read under the lock, so a
                // later update can set it again.
                LeaderboardCallback leaderboardCallback = (LeaderboardCallback) obj;
                ((AtomicReference) leaderboardCallback.pendingRef).set(null);
                Map map = null;
                synchronized (leaderboardCallback) {
                    // atomically check and resolve map
                    // if there is data to emit
                    if (((AtomicMarkableReference) leaderboardCallback.stateRef).isMarked()) {
                        map = ((StatsSnapshot) ((AtomicMarkableReference) leaderboardCallback.stateRef).getReference()).toMap();
                        // flip the marker back to false
                        ((AtomicMarkableReference) leaderboardCallback.stateRef).set(
                                ((StatsSnapshot) ((AtomicMarkableReference) leaderboardCallback.stateRef).getReference()), false);
                    }
                }

                // Submitted outside the lock. Only a marked snapshot produces a submission, and
                // each mark yields one.
                if (map != null) {
                    CallbackTarget callbackTarget = (CallbackTarget) leaderboardCallback.callbackTarget;
                    ((ReportSink) callbackTarget.sink).submit((String) callbackTarget.endpoint, map, leaderboardCallback.key);
                }
                return;
            case 13:
                ViewTreeScanner viewTreeScanner = (ViewTreeScanner) obj;
                if (!CrashGuard.disabledClasses.contains(ViewTreeScanner.class)) {
                    try {
                        Reference rootView = viewTreeScanner.activityRef;
                        // The activity reference can be cleared at any time, so both the root view
                        // and the activity are null-checked.
                        View view = ViewFinder.findRootView((android.app.Activity) rootView.get());
                        android.app.Activity currentActivity = (Activity) rootView.get();
                        if (view != null && currentActivity != null) {
                            ArrayList collectViews = ViewCollector.collectViews(view);
                            int size = collectViews.size();
                            for (int i10 = 0; i10 < size; i10++) {
                                View v = (View) collectViews.get(i10);
                                if (!ViewFilter.isExcluded(v)) {
                                    String label = ViewCollector.getLabel(v);
                                    // Only views whose label is 1 to 300 characters long are
                                    // recorded.
                                    if (label.length() > 0 && label.length() <= 300) {
                                        HashSet hashSet = AudioClassifier.knownTags;
                                        String localClassName = currentActivity.getLocalClassName();
                                        SampleRecorder.record(v, view, localClassName);
                                    }
                                }
                            }
                            return;
                        }
                        return;
                    } catch (Exception unused) {
                        // Ordinary exceptions end the scan silently; only other Throwables reach
                        // CrashGuard.
                        return;
                    } catch (java.lang.Throwable th) {
                        CrashGuard.report(th, ViewTreeScanner.class);
                        return;
                    }
                }
                return;
            case 14:
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                View view2 = (View) obj;
                ((InputMethodManager) ContextUtils.getService(view2.getContext(), InputMethodManager.class)).showSoftInput(view2, 1);
                return;
            case 15:
                BaseWheelView baseWheelView = (BaseWheelView) obj;
                // Building waits until the view is ready and measured with a non-zero size.
                if (!baseWheelView.ready || baseWheelView.width == 0 || baseWheelView.height == 0) {
                    return;
                }
                baseWheelView.removeAllViews();
                int i11 = 0;
                for (int i12 = 0; i12 <= 1; i12++) {
                    if (i12 == 0 || baseWheelView.dual) {
                        // Each ring is a square of twice its size plus the arc width. For example,
                        // size 100 and arc width 10 give 210. The second ring is built only when
                        // dual.
                        int i13 = (i12 == 0 ? baseWheelView.primarySize : baseWheelView.secondarySize) * 2 + baseWheelView.arcWidth;
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(i13, i13);
                        // Rule 13 is RelativeLayout.CENTER_IN_PARENT.
                        layoutParams.addRule(13);
                        ArcView arcView = new ArcView(baseWheelView.getContext(), baseWheelView.arcWidth, baseWheelView.arcSpacing, 360);
                        arcView.setLayoutParams(layoutParams);
                        baseWheelView.addView(arcView);
                        if (i12 == 0) {
                            baseWheelView.primaryArc = arcView;
                        } else {
                            baseWheelView.secondaryArc = arcView;
                        }
                    }
                }
                View viewCreateCenterView = baseWheelView.createCenterView();
                baseWheelView.centerView = viewCreateCenterView;
                // Without a custom center view, a disabled, non-focusable, non-clickable item view
                // fills the center slot, while centerView itself stays null.
                if (viewCreateCenterView == null) {
                    viewCreateCenterView = baseWheelView.createItemView(555, "", 0, 0, false);
                    viewCreateCenterView.setEnabled(false);
                    viewCreateCenterView.setFocusable(false);
                    viewCreateCenterView.setClickable(false);
                }
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(baseWheelView.centerSize, baseWheelView.centerSize);
                layoutParams2.addRule(13);
                viewCreateCenterView.setLayoutParams(layoutParams2);
                baseWheelView.addView(viewCreateCenterView);
                baseWheelView.finishLayout();
                LayoutCallback layoutCallback = new LayoutCallback(baseWheelView);
                baseWheelView.post(new PairRunnable(4, baseWheelView, layoutCallback));
                baseWheelView.setVisibility(0);
                // The reveal animation runs at most once. Once it has started or finished, or when
                // animation is off, the wheel is shown at once.
                if (!baseWheelView.shouldAnimate || baseWheelView.animationStarted || baseWheelView.animationDone) {
                    baseWheelView.showImmediately();
                    return;
                }
                ArrayList arrayList3 = baseWheelView.secondaryViews;
                ArrayList arrayList4 = baseWheelView.primaryViews;
                baseWheelView.animationStarted = true;
                // Arcs start with zero sweep, and every item and the center start fully
                // transparent, so the animation reveals them from nothing.
                baseWheelView.primaryArc.setSweepAngle(0);
                if (baseWheelView.dual) {
                    baseWheelView.secondaryArc.setSweepAngle(0);
                }
                while (i11 < arrayList4.size()) {
                    ((View) arrayList4.get(i11)).setAlpha(0.0f);
                    i11++;
                }
                if (baseWheelView.dual) {
                    int i14 = 0;
                    while (i14 < arrayList3.size()) {
                        ((View) arrayList3.get(i14)).setAlpha(0.0f);
                        i14++;
                    }
                }
                View view3 = baseWheelView.centerView;
                if (view3 != null) {
                    view3.setAlpha(0.0f);
                }
                baseWheelView.setVisibility(0);
                ArcView arcView2 = baseWheelView.primaryArc;
                // Only the primary arc is animated directly here.
                Animation anim = new ArcAnimation(arcView2);
                anim.setAnimationListener(new ArcAnimationListener(baseWheelView, 2));
                baseWheelView.primaryArc.startAnimation(anim);
                return;
            default:
                // Every action above 15 lands here.
                ConnectionHolder connectionHolder = (ConnectionHolder) obj;
                ((TaskDispatcher) connectionHolder.dispatcher).dispatch(new HeaderClickListener(
                        24,
                        connectionHolder
                ));
                return;
        }
    }
}
