package unnamed;

import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionManager;

// Animates the next layout change of a view group (AutoTransition when no transition is given).
public final class TransitionUtils {

    private TransitionUtils() {
    }

    public static void beginDelayedTransition(ViewGroup sceneRoot, Transition transition) {
        TransitionManager.beginDelayedTransition(sceneRoot, transition);
    }

    // Same as beginDelayedTransition (the name some screens use)
    public static void beginTransition(ViewGroup sceneRoot, Transition transition) {
        beginDelayedTransition(sceneRoot, transition);
    }
}
