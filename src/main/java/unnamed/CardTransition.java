package unnamed;

import androidx.transition.Transition;

/**
 * A running transition of the card lists (CardListLayout), as handed to CardTransitionListener:
 * the androidx transition that CardListLayout started.
 */
public final class CardTransition {
    public final Transition transition;

    public CardTransition(Transition transition) {
        this.transition = transition;
    }
}
