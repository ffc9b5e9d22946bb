/*
 * Callback that receives each key code together with its text.
 */
package com.fennetix.uauth.view;

public interface OnNumberKeyboardListener {

    public void onKeyInput(int primaryCode, String text);
}
