package com.fennetix.uauth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.fennetix.uauth.R;

import java.util.List;

/**
 * Registers itself as the base view's action listener, then forwards every event to
 * keyActionListener and digit input to numberKeyListener.
 */
public class NumberKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener  {
    /** Drawable for the background behind a blank key. */
    public Drawable blankKeyDrawable;
    /** Drawable icon for backspace key. */
    public Drawable backspaceDrawable;
    public Rect iconBounds = null;
    public int iconWidth;
    public int iconHeight;
    public OnNumberKeyboardListener numberKeyListener;
    public Context  context;


    public KeyboardView.OnKeyboardActionListener keyActionListener;

    public NumberKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initResources();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (Keyboard.Key k : keys) {
            // Backspace is drawn again over the default key so it gets the blank background and a
            // scaled icon.
            if (k.codes[0] == -12) { // Backspace key
                if (blankKeyDrawable != null) {
                    Drawable drawable = blankKeyDrawable;
                    drawable.setState(k.getCurrentDrawableState());
                    drawable.setBounds(k.x, k.y, k.x + k.width, k.y + k.height);
                    drawable.draw(canvas);
                }

                Drawable drawable = backspaceDrawable;
                if (drawable != null) {
                    Rect bounds = iconBounds;
                    int iw;
                    int ih;

                    // A non-empty iconBounds is used as given, with no scaling or centring.
                    if (bounds == null || bounds.isEmpty()) {
                        iw = drawable.getIntrinsicWidth();
                        ih = drawable.getIntrinsicHeight();

                        // Explicit sizes win. With only one side set, the other side follows the
                        // icon's intrinsic aspect ratio, e.g. 48x32 intrinsic with iconWidth 24
                        // gives 24x16.
                        if ( iconWidth > 0 && iconHeight > 0 ) {
                            iw = iconWidth;
                            ih = iconHeight;
                        } else if ( iconWidth > 0 ) {
                            ih = iconWidth * ih / iw;
                            iw = iconWidth;
                        } else if (iconHeight > 0) {
                            iw = iconHeight * iw / ih;
                            ih = iconHeight;

                        }

                        // Shrinks to fit the key while keeping the ratio; width is checked first,
                        // then height.
                        if (iw > k.width) {
                            ih = k.width * ih / iw;
                            iw = k.width;
                        }
                        if (ih > k.height) {
                            iw = k.height * iw / ih;
                            ih = k.height;
                        }

                        // Centres the icon in the key; integer division may leave it one pixel off
                        // centre.
                        int left = k.x + (k.width - iw) / 2;
                        int top = k.y + (k.height - ih) / 2;
                        bounds = new Rect(left, top, left + iw, top + ih);
                    }
                    // A zero-sized result draws nothing.
                    if (!bounds.isEmpty()) {
                        drawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
                        drawable.draw(canvas);
                    }

                }
            }
        }
    }

    /**
     * Only stores the caller's listener; the base view keeps this instance as its listener so
     * events still pass through onKey.
     */
    @Override
    public void setOnKeyboardActionListener(KeyboardView.OnKeyboardActionListener listener) {
        this.keyActionListener = listener;

    }

    public void setNumberKeyboardListener(OnNumberKeyboardListener listener){
        this.numberKeyListener = listener;
    }

    /**
     * This notifies the view that a particular key was pressed.
     */
    @Override
    public void onPress(int primaryCode) {
        if ( keyActionListener != null) {
            keyActionListener.onPress(primaryCode);
        }
    }

    @Override
    public void onRelease(int primaryCode) {
        if (keyActionListener != null)
            keyActionListener.onRelease(primaryCode);
    }

    /**
     * Send a key press to the listener.
     * @param primaryCode this is the key that was pressed
     * @param keyCodes the codes for all the possible alternative keys
     * with the primary code being the first. If the primary key code is
     * a single character such as an alphabet or number or symbol, the alternatives
     * will include other characters that may be on the same key or adjacent keys.
     * These codes are useful to correct for accidental presses of a key adjacent to
     * the intended key.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (keyActionListener != null) {
            keyActionListener.onKey(primaryCode, keyCodes);
        }

        // The caller's keyActionListener is notified before this return, so it sees keys even
        // without a number listener.
        if (numberKeyListener == null ) return ;

        String primaryStr = "";
        // Codes -11 and -12 send an empty string; every other code is cast to a single char.
        if ( primaryCode != -11 && primaryCode != -12) {
            primaryStr = Character.toString((char) primaryCode);
        }
        numberKeyListener.onKeyInput(primaryCode, primaryStr);
    }

    /**
     * Sends a sequence of characters to the listener.
     * @param text the sequence of characters to be displayed.
     */
    @Override
    public void onText(CharSequence text) {
        if (keyActionListener != null)
            keyActionListener.onText(text);
    }

    /**
     * Called when the user quickly moves the finger from right to left.
     */
    @Override
    public void swipeLeft() {
        if (keyActionListener != null)
            keyActionListener.swipeLeft();
    }

    /**
     * Called when the user quickly moves the finger from left to right.
     */
    @Override
    public void swipeRight() {
        if (keyActionListener != null)
            keyActionListener.swipeRight();
    }

    /**
     * Called when the user quickly moves the finger from up to down.
     */
    @Override
    public void swipeDown() {
        if (keyActionListener != null)
            keyActionListener.swipeDown();
    }

    /**
     * Called when the user quickly moves the finger from down to up.
     */
    @Override
    public void swipeUp() {
        if (keyActionListener != null)
            keyActionListener.swipeUp();
    }

    public final void initResources() {
        // 24dp in pixels, rounded to nearest, e.g. density 2.0 gives 48.
        int defSize = (int) (context.getResources().getDisplayMetrics().density * 24.0f + 0.5f);

        this.blankKeyDrawable = context.getResources().getDrawable(R.color.colorKeyBlank);
        this.backspaceDrawable = context.getResources().getDrawable(R.mipmap.keyboard_backspace);
        this.iconWidth = defSize;
        this.iconHeight = defSize;

        // Must run after the fields are set, because initKeyboard gives this view the keyboard
        // that onDraw reads.
        initKeyboard();
    }

    public final void initKeyboard(){
        Keyboard numberKeyboard = new Keyboard(context, R.xml.number_keyboard);
        this.setKeyboard(numberKeyboard);
        this.setPreviewEnabled(false);
        this.setEnabled(true);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Calls super directly; the override above would only store this view as keyActionListener
        // and events would loop back.
        super.setOnKeyboardActionListener(this);
    }
}
