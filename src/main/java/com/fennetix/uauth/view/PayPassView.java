package com.fennetix.uauth.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennetix.uauth.R;

/**
 * The PIN sheet: a hint, a close control, the six PIN cells and the number keyboard. Digits fill
 * the cells, backspace clears the last one, and the sixth digit hands the PIN to the listener.
 */
public class PayPassView extends LinearLayout {

    /**
     * Receives the complete PIN, or the user closing the sheet.
     */
    public interface OnPayClickListener {
        /**
         * Called once, with all passwordLength digits; the sheet is not cleared before this call.
         */
        void onPasswordInput(String password);

        void onClose();
    }

    public OnPayClickListener payClickListener;
    public TextView hintView;
    public PasswordEditText passwordView;
    public NumberKeyboardView keyboardView;

    public PayPassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.colorPinSheet);
        LayoutInflater.from(context).inflate(R.layout.view_paypass, this, true);
        hintView = findViewById(R.id.tv_hint);
        passwordView = findViewById(R.id.et_password);
        keyboardView = findViewById(R.id.keyboard);
        // The close control reports nothing until a listener has been set.
        findViewById(R.id.iv_close).setOnClickListener(v -> {
            if (payClickListener != null) {
                payClickListener.onClose();
            }
        });
        keyboardView.setNumberKeyboardListener(this::onKeyInput);
    }

    public void setPayClickListener(OnPayClickListener listener) {
        this.payClickListener = listener;
    }

    public void setHintText(String hint) {
        hintView.setText(hint);
    }

    /**
     * Codes 48-57 add a digit, -12 removes the last one, other keys do nothing.
     */
    public void onKeyInput(int primaryCode, String text) {
        Editable password = passwordView.getText();
        // Only digit keys count, and only while empty cells remain; once all passwordLength cells
        // are full, further digits are dropped.
        if (primaryCode >= '0' && primaryCode <= '9' && password.length() < passwordView.passwordLength) {
            password.append(text);
            // Fires once per fill: with passwordLength 6, on the append that adds the sixth digit.
            if (password.length() == passwordView.passwordLength && payClickListener != null) {
                payClickListener.onPasswordInput(password.toString());
            }
        } else if (primaryCode == -12 && password.length() > 0) {
            password.delete(password.length() - 1, password.length());
        }
    }
}
