package unnamed;

/** A screen whose cards CardListLayout manages: it refreshes the actions shown on one card. */
public interface CardListListener {
    void refreshCardActions(int index);
}
