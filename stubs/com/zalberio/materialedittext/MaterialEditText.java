// Plain stand-in for the missing vendor widget com.zalberio.materialedittext.MaterialEditText
// (a private library of the app's maker that cannot be had). It is an ordinary
// AppCompatEditText; the inherited members (getText, setText, setError, addTextChangedListener)
// are all the app calls.
package com.zalberio.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MaterialEditText extends AppCompatEditText {

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
