package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for AppCompat's AppCompatEditText (androidx.appcompat), whose resources cannot be
 * linked here: a plain android.widget.EditText, which is all PasswordEditText uses of it.
 */
public class AppCompatEditText extends EditText {

    /**
     * AppCompat's class also has (Context) and defStyleAttr constructors.
     */
    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
