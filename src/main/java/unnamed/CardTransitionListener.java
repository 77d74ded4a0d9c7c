package unnamed;

import androidx.transition.Transition;

/**
 * Follows a card-list transition (card removal, edit-mode change). The "WithDirection" calls are
 * the start and end of a transition that may run in reverse. It is the androidx transition
 * listener that CardListLayout adds to its transitions, under the names the card fragments use.
 */
public interface CardTransitionListener extends Transition.TransitionListener {
    void onStart(CardTransition transition);

    void onEnd(CardTransition transition);

    void onCancel(CardTransition transition);

    void onPause();

    void onResume();

    void onStartWithDirection(CardTransition transition);

    void onEndWithDirection(CardTransition transition);

    @Override
    default void onTransitionStart(Transition transition) {
        onStart(new CardTransition(transition));
    }

    @Override
    default void onTransitionEnd(Transition transition) {
        onEnd(new CardTransition(transition));
    }

    @Override
    default void onTransitionCancel(Transition transition) {
        onCancel(new CardTransition(transition));
    }

    @Override
    default void onTransitionPause(Transition transition) {
        onPause();
    }

    @Override
    default void onTransitionResume(Transition transition) {
        onResume();
    }
}
