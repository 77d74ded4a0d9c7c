/*
 * Builds the whole dialog view tree in code in one constructor pass, then routes button clicks
 * back to the builder's callbacks. Parts are stacked in a vertical LinearLayout inside a
 * ScrollView, so long content scrolls. The input's TextWatcher and the end of the constructor both
 * call updateInputState, which reads the input, counter and positive button. MaterialDialogAdapter
 * fills selectedIndicesList, which onClick reads through getSelectedIndices when the positive
 * button is pressed.
 */
package unnamed;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The material dialog built from a MaterialDialogBuilder: icon and title, content text, an
 * indeterminate progress bar, a text input, the custom view or a list of items (single or multi
 * choice through MaterialDialogAdapter), and the positive and negative buttons. A button press
 * calls the builder's ResultCallback6 for that button with this dialog and closes it; the positive
 * button first hands the checked rows to builder.multiChoiceCallback (which may keep the dialog
 * open by returning false) and the entered text to builder.inputCallback.
 */
public final class CustomDrillResult extends AppCompatDialog implements View.OnClickListener {
    public final MaterialDialogBuilder builder;

    public final ImageView iconView;
    public final TextView titleView;
    public final TextView contentView;
    public final ProgressBar progressBar;
    public final EditText inputView;
    // "length / max" under the input, in builder.errorColor while the length is out of range
    public final TextView inputCounterView;
    public final RecyclerView listView;
    public final Button positiveButton;
    public final Button negativeButton;

    // Checked rows of a multi-choice list (kept by MaterialDialogAdapter)
    public List selectedIndicesList;

    public CustomDrillResult(MaterialDialogBuilder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        // Sides and top get 24dp, the bottom only 8dp, because the button row adds its own 16dp
        // top margin.
        int padding = dp(24);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, dp(8));

        // Title row: icon and title
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        // The builder's horizontal gravity is ORed with vertical centering, so the icon and title
        // stay centered on one line.
        titleRow.setGravity(Gravity.CENTER_VERTICAL | builder.titleGravity.gravity);
        iconView = new ImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        iconParams.setMarginEnd(dp(16));
        titleRow.addView(iconView, iconParams);
        if (builder.icon != null) {
            iconView.setImageDrawable(builder.icon);
        } else {
            iconView.setVisibility(View.GONE);
        }
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(builder.mediumTypeface);
        if (builder.titleColor != 0) {
            titleView.setTextColor(builder.titleColor);
        }
        titleView.setText(builder.title);
        // Width 0 with weight 1 gives the title all width left after the 40dp icon and its 16dp
        // margin.
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The row hides only when both title and icon are null; a title alone keeps it visible,
        // with the icon gone.
        titleRow.setVisibility(builder.title == null && builder.icon == null ? View.GONE : View.VISIBLE);
        root.addView(titleRow, matchWrap(0));

        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentView.setTypeface(builder.regularTypeface);
        contentView.setGravity(builder.contentGravity.gravity);
        contentView.setLineSpacing(0f, builder.lineSpacing);
        contentView.setLinkTextColor(builder.linkColor);
        // LinkMovementMethod makes links in the content text clickable.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(builder.content);
        // TextUtils.isEmpty hides null and empty content alike, so the view and its 16dp margin
        // take no space.
        contentView.setVisibility(TextUtils.isEmpty(builder.content) ? View.GONE : View.VISIBLE);
        root.addView(contentView, matchWrap(dp(16)));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(builder.indeterminate ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.topMargin = dp(16);
        root.addView(progressBar, progressParams);

        inputView = new EditText(context);
        // The counter is always created so the final field is set, but it is added to the layout
        // only when an input callback exists.
        inputCounterView = new TextView(context);
        if (builder.inputCallback != null) {
            // An inputType of -1 keeps the EditText's default input type.
            if (builder.inputType != -1) {
                inputView.setInputType(builder.inputType);
            }
            // maxInput wins over maxLength. For example, maxInput 0 and maxLength 30 give a limit
            // of 30. If both are 0 or less, no filter is set and the counter stays hidden.
            int max = builder.maxInput > 0 ? builder.maxInput : builder.maxLength;
            if (max > 0) {
                inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
            }
            if (builder.inputPrefill != null) {
                // inputPrefill becomes only a hint; inputContent is the real starting text.
                inputView.setHint(builder.inputPrefill);
            }
            if (builder.inputContent != null) {
                inputView.setText(builder.inputContent);
                // Puts the cursor after the prefilled text.
                inputView.setSelection(inputView.getText().length());
            }
            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateInputState();
                }
            });
            root.addView(inputView, matchWrap(dp(8)));
            inputCounterView.setGravity(Gravity.END);
            inputCounterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            inputCounterView.setVisibility(max > 0 ? View.VISIBLE : View.GONE);
            root.addView(inputCounterView, matchWrap(0));
        }

        listView = new RecyclerView(context);
        // A custom view takes precedence: when both items and customView are set, no list is
        // built.
        if (builder.items != null && builder.customView == null) {
            // The adapter is kept on the builder and given this dialog, so it can record checked
            // rows in selectedIndicesList.
            builder.adapter = new MaterialDialogAdapter(this);
            listView.setLayoutManager(builder.layoutManager != null ? builder.layoutManager : new LinearLayoutManager(context));
            listView.setAdapter(builder.adapter);
            root.addView(listView, matchWrap(dp(8)));
        }

        if (builder.customView != null) {
            // A View can have only one parent, and adding one that is still attached elsewhere
            // throws IllegalStateException, so it is detached first.
            ViewGroup parent = (ViewGroup) builder.customView.getParent();
            if (parent != null) {
                parent.removeView(builder.customView);
            }
            root.addView(builder.customView, matchWrap(dp(8)));
        }

        // Buttons: negative before positive, aligned by builder.buttonGravity
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(builder.buttonGravity.gravity | Gravity.CENTER_VERTICAL);
        negativeButton = makeButton(context, builder.negativeText, builder.negativeColor);
        positiveButton = makeButton(context, builder.positiveText, builder.positiveColor);
        buttonRow.addView(negativeButton);
        buttonRow.addView(positiveButton);
        // The row hides only when both texts are null; makeButton already hides each button whose
        // text is null.
        buttonRow.setVisibility(builder.positiveText == null && builder.negativeText == null ? View.GONE : View.VISIBLE);
        root.addView(buttonRow, matchWrap(dp(16)));

        ScrollView scroll = new ScrollView(context);
        // A ScrollView accepts exactly one child, hence the single root layout.
        scroll.addView(root);
        setContentView(scroll);
        if (builder.inputCallback != null) {
            // This call is needed here because positiveButton did not exist yet when the input was
            // set up. Without it, the button state and counter would stay unset until the first
            // edit.
            updateInputState();
        }
    }

    private Button makeButton(Context context, CharSequence text, android.content.res.ColorStateList color) {
        // borderlessButtonStyle gives flat text buttons in the usual dialog look.
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTypeface(builder.mediumTypeface);
        if (color != null) {
            button.setTextColor(color);
        }
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        // Both buttons share this listener; onClick tells them apart by reference.
        button.setOnClickListener(this);
        return button;
    }

    private LinearLayout.LayoutParams matchWrap(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density. At density 2.0, dp(24) is 48 px; the
        // cast truncates fractions.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                builder.context.getResources().getDisplayMetrics());
    }

    /** The positive button is enabled only while the input length is within the builder's limits. */
    public final void updateInputState() {
        int length = inputView.getText().length();
        int max = builder.maxInput > 0 ? builder.maxInput : builder.maxLength;
        // For example, with minInput 3, a max of 10 and empty input not allowed: length 0 or 2 is
        // invalid, 5 is valid, and 11 is invalid. A minInput of 0 or less means no minimum.
        boolean valid = (builder.inputAllowEmpty || length > 0)
                && (builder.minInput <= 0 || length >= builder.minInput)
                && (max <= 0 || length <= max);
        positiveButton.setEnabled(valid);
        if (max > 0) {
            inputCounterView.setText(length + " / " + max);
            // An errorColor of 0 means no error color; the counter then takes the content's
            // current text color, which also resets it after an error.
            if (builder.errorColor != 0 && !valid) {
                inputCounterView.setTextColor(builder.errorColor);
            } else {
                inputCounterView.setTextColor(contentView.getCurrentTextColor());
            }
        }
    }

    /** The checked rows of a multi-choice list, in list order. */
    public final Integer[] getSelectedIndices() {
        // The list stays null when no multi-choice adapter has set it, and the result is then an
        // empty array.
        if (selectedIndicesList == null) {
            return new Integer[0];
        }
        ArrayList<Integer> checked = new ArrayList<>();
        for (Object index : selectedIndicesList) {
            checked.add((Integer) index);
        }
        // Sorting makes the order follow the list rows, not the order in which the user checked
        // them.
        Collections.sort(checked);
        return checked.toArray(new Integer[0]);
    }

    @Override
    public final void onClick(View view) {
        boolean close = true;
        if (view == positiveButton) {
            // The positive callback runs first, while the dialog is still showing, before the
            // selection and text callbacks.
            if (builder.positiveButton != null) {
                builder.positiveButton.onResult(this);
            }
            if (builder.multiChoiceCallback != null) {
                Integer[] which = getSelectedIndices();
                CharSequence[] texts = new CharSequence[which.length];
                for (int i = 0; i < which.length; i++) {
                    // Each checked index is looked up in builder.items to pass the row text along
                    // with its index.
                    texts[i] = (CharSequence) builder.items.get(which[i]);
                }
                // Only the multi-choice callback can keep the dialog open; the input callback's
                // outcome does not affect closing.
                close = builder.multiChoiceCallback.onSelection(this, which, texts);
            }
            if (builder.inputCallback != null) {
                builder.inputCallback.onTextEdited(inputView.getText());
            }
        } else if (view == negativeButton) {
            if (builder.negativeButton != null) {
                builder.negativeButton.onResult(this);
            }
        }
        // isShowing avoids dismissing again when a callback has already closed the dialog.
        if (close && isShowing()) {
            dismiss();
        }
    }
}
