package unnamed;

/**
 * One arcade drill card of the recycler layout: what ArcadeFragment.bindArcadeCard shows for it.
 */
public final class ArcadeCardItem {
    public String drillNumber;
    public String drillTypeName;
    public String title;
    public int score;
    // drawable resource of the card image
    public int image;
    public ArcadeCardListener cardClickListener;
    public ArcadeCardListener scoreClickListener;
    public boolean unlocked;
}
