/*
 * Same shape as the other spinner adapter: each string is inflated from options_spinner_item, read
 * back from the TextView the base ArrayAdapter built, and replaced by the output of
 * MultiTypeHolder.formatMarkup. This applies both to the closed spinner and to every drop-down
 * row.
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

class OptionsFragment$12
extends ArrayAdapter<String> {
    public OptionsFragment$12(Context context, ArrayList arrayList) {
        super(context, R.layout.options_spinner_item, arrayList);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Only the view's text changes, so recycled convertViews are handled by the base class as
        // usual.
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
