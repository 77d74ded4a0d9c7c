package unnamed;

/** One page of a WizardModel: an optional title and a text. */
public final class WizardPage {
    public final String wizardId;
    public final String title;
    public final CharSequence text;

    public WizardPage(String wizardId, String title, CharSequence text) {
        this.wizardId = wizardId;
        this.title = title;
        this.text = text;
    }
}
