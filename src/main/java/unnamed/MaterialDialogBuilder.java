/*
 * Collects the options of a material dialog before it is shown. The constructor resolves colors,
 * gravities and fonts from the context theme, each lookup nesting a more general attribute or a
 * fixed value as its fallback, and installs system typefaces when no font asset loads. Setters
 * then record title, buttons, content, items, input or progress. setContent, setInput, setItems
 * and setIndeterminateProgress refuse with a logged error once a custom view is set. setCustomView
 * refuses when any of those is already present, so call order decides which one sticks.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalberio.completeeartrainer.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

// Holds the options of a material dialog while it is being built.
@SuppressWarnings({"unchecked", "ConstantConditions"})
public final class MaterialDialogBuilder {

    public final Context context;
    public CharSequence title;
    public CharSequence content;
    public CharSequence positiveText;
    public CharSequence negativeText;

    public ResultCallback6 positiveButton;
    public ResultCallback6 negativeButton;

    public int titleColor;
    public int accentColor;
    public ColorStateList positiveColor;
    public ColorStateList negativeColor;
    public ColorStateList neutralColor;

    public int rippleColor = 0;

    public DialogGravity titleGravity = DialogGravity.START;
    public DialogGravity contentGravity = DialogGravity.START;
    public DialogGravity buttonGravity = DialogGravity.END;
    public DialogGravity itemsGravity = DialogGravity.START;
    public DialogGravity buttonsGravity = DialogGravity.START;

    public ArrayList items;
    public TaskCallback itemCallback;
    public int selectedIndex = -1;
    // Multi-choice list: the positions checked when the dialog opens (null: none), and the
    // listener that receives the checked positions when the choice is confirmed.
    public Integer[] selectedIndices;
    public HeaderClickListener multiChoiceCallback;

    public boolean autoDismiss;

    public LinearLayoutManager layoutManager;
    public Drawable icon;
    public int itemIconPadding;

    public int maxLength = -1;

    public TextWatcherCallback inputCallback;

    // android.text.InputType flags of the input field; -1 keeps the default (plain text).
    public int inputType = -1;

    public CharSequence inputContent;

    public String inputPrefill;

    public boolean inputAllowEmpty;

    public boolean indeterminate;

    public int progressMax = -1;

    // setCustomView treats any value above -2 as a determinate progress dialog, while
    // setIndeterminateProgress resets it to -2 and relies on the indeterminate flag instead.
    public int progressMode = -2;

    public View customView;

    public int listLayout = -1;

    public MaterialDialogAdapter adapter;

    // The constructor recomputes this: 1 when the primary text color counts as dark, 2 otherwise.
    public int themeMode = 1;

    public final ColorStateList linkColor;

    public Typeface mediumTypeface;
    public Typeface regularTypeface;
    public final NumberFormat percentFormat;
    public float lineSpacing = 1.2f;

    // Both stay -1 until setInputLimits stores them, and that method rejects a negative minimum.
    public int minInput = -1;
    public int maxInput = -1;
    // Stays 0 until setInputLimits runs, and that method substitutes the md_edittext_error color
    // when it is given 0.
    public int errorColor = 0;

    public GmsUtils callback;

    public MaterialDialogBuilder(Context context) {
        this.context = context;

        // The app's colorAccent attribute is resolved with md_material_blue_600 as its fallback
        // argument, and that result becomes the fallback for the lookup on the next line.
        int accentColor = ThemeColors.getThemeColor(R.attr.colorAccent, ContextCompat.getColor(this.context, R.color.md_material_blue_600), this.context);
        // 设置这个 主题的 accent 颜色,优先使用 安卓官方的 colorAccent 属性
        this.accentColor = ThemeColors.getThemeColor(android.R.attr.colorAccent, accentColor, this.context);
        // All three button colors start as identical state lists built from the accent color, and
        // callers may replace each one separately.
        this.positiveColor = ThemeColors.getColorStateList(this.accentColor, this.context);
        this.negativeColor = ThemeColors.getColorStateList(this.accentColor, this.context);
        this.neutralColor = ThemeColors.getColorStateList(this.accentColor, this.context);

        // The link color comes from the md_link_color attribute, with the accent color as its
        // fallback argument.
        this.linkColor = ThemeColors.getColorStateList(ThemeColors.getThemeColor(R.attr.md_link_color, this.accentColor, this.context), this.context);

        // Three lookups are nested: md_btn_ripple_color falls back to the app's
        // colorControlHighlight, which falls back to the platform colorControlHighlight, which
        // falls back to 0.
        this.rippleColor = ThemeColors.getThemeColor(R.attr.md_btn_ripple_color, ThemeColors.getThemeColor(R.attr.colorControlHighlight, ThemeColors.getThemeColor(android.R.attr.colorControlHighlight, 0, this.context), this.context), this.context);

        // The percent format follows the default locale at construction time.
        this.percentFormat = NumberFormat.getPercentInstance();

        // Reads textColorPrimary with 0 as fallback; a dark text color yields 1, otherwise 2.
        this.themeMode = ThemeColors.isDarkColor(ThemeColors.getThemeColor(android.R.attr.textColorPrimary, 0, this.context)) ? 1 : 2;

        // Each gravity passes its field initializer as the fallback, so a theme without the
        // md_*_gravity attributes keeps START for title, content, items and buttons, and END for
        // stacked buttons.
        this.titleGravity = ThemeColors.getGravity(this.context, R.attr.md_title_gravity, this.titleGravity);
        this.contentGravity = ThemeColors.getGravity(this.context, R.attr.md_content_gravity, this.contentGravity);
        this.buttonGravity = ThemeColors.getGravity(this.context, R.attr.md_btnstacked_gravity, this.buttonGravity);
        this.itemsGravity = ThemeColors.getGravity(this.context, R.attr.md_items_gravity, this.itemsGravity);
        this.buttonsGravity = ThemeColors.getGravity(this.context, R.attr.md_buttons_gravity, this.buttonsGravity);

        // A TypedValue that resolveAttribute does not fill keeps a null string, and loadFonts then
        // skips that font.
        TypedValue medium = new TypedValue();
        this.context.getTheme().resolveAttribute(R.attr.md_medium_font, medium, true);
        String fontMedium = (String) medium.string;
        TypedValue regular = new TypedValue();
        this.context.getTheme().resolveAttribute(R.attr.md_regular_font, regular, true);
        String fontRegular = (String) regular.string;

        // Any failure while loading font assets is swallowed, and missing typefaces are filled in
        // just below.
        try {
            this.loadFonts(fontMedium, fontRegular);
        } catch (Throwable e) {
        }

        // 如果字体加载不成功的话,那么就用默认字体
        if (this.mediumTypeface == null) {
            // If sans-serif-medium can't be created, the bold default stands in.
            try {
                this.mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            } catch (Throwable e) {
                this.mediumTypeface = Typeface.DEFAULT_BOLD;
            }
        }

        if (this.regularTypeface == null) {
            try {
                this.regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
            } catch (Throwable e) {
                this.regularTypeface = Typeface.SANS_SERIF;

                // Covers a null SANS_SERIF constant, leaving DEFAULT as the last resort.
                if (this.regularTypeface == null) {
                    this.regularTypeface = Typeface.DEFAULT;
                }

            }
        }

    }


    // Goes through setContent so that the custom-view check still applies.
    public final void setContentResource(int contentId) {
        this.setContent(this.context.getText(contentId));
    }

    public final void setContent(CharSequence content) {
        if (this.customView != null) {
            AppLogger.error("You cannot set content() when you're using a custom view.");
            return;
        }
        this.content = content;
    }

    // The layout is inflated before any check, so a refused call still inflates it but leaves
    // customView unchanged.
    public final void setCustomView(int customViewResId) {
        View customView = LayoutInflater.from(this.context).inflate(customViewResId, null);
        if (this.content != null) {
            AppLogger.error("You cannot use customView() when you have content set.");
            return;
        }
        if (this.items != null) {
            AppLogger.error("You cannot use customView() when you have items set.");
            return;
        }
        if (this.inputCallback != null) {
            AppLogger.error("You cannot use customView() with an input dialog");
            return;
        }
        // A progressMode above -2 or the indeterminate flag each mark a progress dialog.
        if (this.progressMode > -2 || this.indeterminate) {
            AppLogger.error("You cannot use customView() with a progress dialog");
            return;
        }
        // A view that already has a parent can't be added to another container, so it is detached
        // here first.
        if (customView.getParent() != null && customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        this.customView = customView;
    }

    public final void setIcon(int res) {
        Resources resources = this.context.getResources();
        Drawable load = DrawableLoader.load(resources, res, null);

        this.icon = load;
    }

    // The given text is kept in inputContent while inputPrefill is reset to an empty string. Empty
    // input stays allowed until setInputLimits sets a minimum above 0.
    public final void setInput(String prefill, TextWatcherCallback callback) {
        if (this.customView != null) {
            AppLogger.error("You cannot set content() when you're using a custom view.");
            return;
        }
        this.inputCallback = callback;
        this.inputPrefill = "";
        this.inputContent = prefill;
        this.inputAllowEmpty = true;
    }

    // For example, setInputLimits(3, 20, 0) stores min 3 and max 20, takes the error color from
    // md_edittext_error and turns off empty input. A min of -1 returns early and changes nothing.
    public final void setInputLimits(int min, int max, int highlightColor) {
        if (min < 0) {
            AppLogger.warn("Min length for input dialogs cannot be less than 0.");
            return;
        }
        this.minInput = min;
        this.maxInput = max;
        if (highlightColor == 0) {
            highlightColor = ContextCompat.getColor(this.context, R.color.md_edittext_error);
        }
        this.errorColor = highlightColor;
        if (this.minInput > 0) {
            this.inputAllowEmpty = false;
        }
    }

    // Each element is copied as its toString text into a new list, so later changes to the
    // argument don't reach the dialog; for example, [1, "b"] becomes ["1", "b"]. A null element
    // throws a NullPointerException.
    public final void setItems(ArrayList items) {
        if (items.size() > 0) {
            CharSequence[] texts = new CharSequence[items.size()];
            int size = items.size();
            int i = 0;
            int index = 0;
            while (index < size) {
                Object next = items.get(index);
                index++;
                texts[i] = next.toString();
                i += 1;
            }
            // Only a non-empty list is checked against a custom view; an empty list always
            // replaces items with a new empty list.
            if (this.customView != null) {
                AppLogger.error("You cannot set items() when you're using a custom view.");
                return;
            }
            Collections.addAll(this.items = new ArrayList(), texts);
        } else if (items.size() == 0) {
            this.items = new ArrayList();
        }
    }

    // Resource id 0 is ignored and keeps any earlier text, and setPositiveText does the same.
    public final void setNegativeText(int negativeTextResId) {
        if (negativeTextResId == 0) {
            return;
        }
        this.negativeText = this.context.getText(negativeTextResId);
    }

    public final void setPositiveText(int positiveTextResId) {
        if (positiveTextResId == 0) {
            return;
        }
        this.positiveText = this.context.getText(positiveTextResId);
    }

    public final void setIndeterminateProgress() {
        if (this.customView != null) {
            AppLogger.error("You cannot set progress() when you're using a custom view.");
            return;
        }
        // 初始化
        this.indeterminate = true;
        // With the mode back at -2, later checks see an indeterminate dialog only through the flag
        // set above.
        this.progressMode = -2;
    }

    // Unlike setContent, the title has no custom-view check.
    public final void setTitleResource(int titleId) {
        this.title = this.context.getText(titleId);
    }


    /**
     * 加载字体
     */
    public final void loadFonts(String mediumFontName, String regularFontName) {
        // Null or blank names skip that font. If the medium asset is missing, the method logs and
        // returns before trying the regular font, which leaves the regular typeface to the
        // constructor's system fallback.
        Context context = this.context;
        if (mediumFontName != null) {
            if (!mediumFontName.trim().isEmpty()) {
                this.mediumTypeface = FontLoader.loadFromAssets(context, mediumFontName);
                if (this.mediumTypeface == null) {
                    AppLogger.warn(StringUtils.concat("No font asset found for \"", mediumFontName, "\""));
                    return;
                }
            }
        }

        if (regularFontName != null) {
            if (!regularFontName.trim().isEmpty()) {
                this.regularTypeface = FontLoader.loadFromAssets(context, regularFontName);
                if (this.regularTypeface == null) {
                    AppLogger.warn(StringUtils.concat("No font asset found for \"", regularFontName, "\""));
                }
            }
        }
    }

}
