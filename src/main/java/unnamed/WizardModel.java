package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the first-run tutorial of a drill kind (WizardActivity). Each wizard id
 * ("wizard_sound_drill", ...) gives its pages from string resources: "<id>_<n>_text" for n = 1, 2,
 * ... while they exist, each with an optional "<id>_<n>_title"; an id without numbered pages gives
 * one page from "<id>_text" (and "<id>_title"). Pages are numbered from 1. Texts may hold simple
 * HTML.
 */
public final class WizardModel {
    public final ArrayList<String> wizardIds;
    /** The drill the wizard was shown for (kept so the wizard can be rebuilt). */
    public final int drillNumber;
    private final ArrayList<WizardPage> pages = new ArrayList<>();

    public WizardModel(Context context, List<String> wizardIds, int drillNumber) {
        this.wizardIds = new ArrayList<>(wizardIds);
        this.drillNumber = drillNumber;
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        for (String id : this.wizardIds) {
            int count = 0;
            for (int n = 1; ; n++) {
                int textId = resources.getIdentifier(id + "_" + n + "_text", "string", packageName);
                if (textId == 0) {
                    break;
                }
                int titleId = resources.getIdentifier(id + "_" + n + "_title", "string", packageName);
                pages.add(new WizardPage(id, titleId != 0 ? resources.getString(titleId) : null, html(resources.getString(textId))));
                count++;
            }
            if (count == 0) {
                int textId = resources.getIdentifier(id + "_text", "string", packageName);
                if (textId != 0) {
                    int titleId = resources.getIdentifier(id + "_title", "string", packageName);
                    pages.add(new WizardPage(id, titleId != 0 ? resources.getString(titleId) : null, html(resources.getString(textId))));
                }
            }
        }
    }

    private static CharSequence html(String text) {
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }

    public int getPageCount() {
        return pages.size();
    }

    /** The page numbered pageNumber (from 1), or null when there is none. */
    public WizardPage getPage(int pageNumber) {
        return pageNumber >= 1 && pageNumber <= pages.size() ? pages.get(pageNumber - 1) : null;
    }
}
