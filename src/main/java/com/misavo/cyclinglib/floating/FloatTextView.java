/*
 * Text view that applies the LCD font shared by FloatingWindowService once that font is loaded.
 * All three constructors make the same check, so a view created before onStartCommand loads the
 * font keeps the default typeface. A later load does not restyle views that already exist.
 */
package com.misavo.cyclinglib.floating;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FloatTextView extends AppCompatTextView {
    public FloatTextView(Context context) {
        super(context);
        if (FloatingWindowService.lcdTypeface != null)
            setTypeface(FloatingWindowService.lcdTypeface);
    }

    public FloatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (FloatingWindowService.lcdTypeface != null)
            setTypeface(FloatingWindowService.lcdTypeface);
    }

    public FloatTextView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        if (FloatingWindowService.lcdTypeface != null)
            setTypeface(FloatingWindowService.lcdTypeface);
    }

}
