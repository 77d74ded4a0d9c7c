/*
 * Spinner adapter over a string list that inflates each entry from options_spinner_item and shows
 * it through MultiTypeHolder.formatMarkup. The closed view and each drop-down row take the same
 * path: the base ArrayAdapter fills a TextView with the raw string, and that text is then replaced
 * by the formatted result.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import java.util.ArrayList;

import unnamed.MultiTypeHolder;

class OptionsFragment$1
extends ArrayAdapter<String> {
    public OptionsFragment$1(Context context, ArrayList arrayList) {
        super(context, R.layout.options_spinner_item, arrayList);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The cast holds because the base adapter, given only a layout, needs a TextView root. The
        // raw string is read back from the view it just filled.
        TextView textView = (TextView)super.getDropDownView(position, convertView, parent);
        textView.setText(MultiTypeHolder.getInstance().formatMarkup(textView.getText().toString(), false));
        return textView;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView)super.getView(position, convertView, parent);
        textView.setText(MultiTypeHolder.getInstance().formatMarkup(textView.getText().toString(), false));
        return textView;
    }
}
