/*
 * Loads a soft keyboard layout from an XML resource into a KeyboardView found in the given
 * activity, and routes each key press. Codes of 4000 and up, the CODE_ constants below, go to the
 * caller's OnKeyboardListener. Lower codes edit whichever EditText holds focus in the activity
 * window, by inserting a character or deleting one. changeText rewrites a key label on the same
 * Keyboard object the view was given.
 */
package com.vellerix.mer.utils;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.Iterator;

public final class KeyboardBuilder {
    public static final int CODE_FINISH = 4000;//完成
    public static final int CODE_IN_SHOP = 4001;// 店食
    public static final int CODE_ORDER_NO = 4002;//流水号
    public static final int CODE_COUR = 4003;//下单员
    public static final int CODE_LAST = 4004; // 上一页
    public static final int CODE_NEXT = 4005;//下一页
    public static final int CODE_PHONE = 4006;// 手机号
    public static final int CODE_SMS = 4007;// 短信
    public static final int CODE_TAKEN = 4008;// 到店自提
    public static final int CODE_REMARK = 4009;// 备注
    public static final int CODE_ADDR = 4010;// 地址
    public static final int CODE_SEARCH = 4011;//查询
    public static final int CODE_ORDER= 4012;// 订单
    public static final int CODE_ADD= 4013;// 加
    public static final int CODE_MODE= 4014;//模式

    private Activity mActivity;
    private Keyboard mKeyboard;
    private KeyboardView mKeyboardView;


    private OnKeyboardListener _onKeyboardListener;

    /**
     * keyBoardViewResId must name a KeyboardView already in the activity's content view, because
     * it is looked up with findViewById and used at once. The listener passed here receives only
     * function-key codes.
     */
    public KeyboardBuilder(Activity activity, OnKeyboardListener mKeyboardListener, int keyBoardXmlResId, int keyBoardViewResId) {
        mActivity = activity;

        _onKeyboardListener = mKeyboardListener;
        mKeyboard = new Keyboard(activity, keyBoardXmlResId);
        mKeyboardView = (KeyboardView) mActivity.findViewById(keyBoardViewResId);
        mKeyboardView.setKeyboard(mKeyboard);
        mKeyboardView.setEnabled(true);
        mKeyboardView.setPreviewEnabled(true);
        // Java runs field initializers before the constructor body, so the listener field is
        // already set here.
        mKeyboardView.setOnKeyboardActionListener(listener);
    }

    /**
     * Sets the label of the first key, in getKeys order, whose codes array contains code. Later
     * keys with the same code keep their labels, and an unknown code changes nothing.
     */
    public void changeText(int code, String text){
        Iterator<Keyboard.Key> iterator = mKeyboard.getKeys().iterator();
        boolean isChanged = false;
        while(iterator.hasNext()){
            Keyboard.Key key = iterator.next();
            for(int codeKey : key.codes){
                if(codeKey == code){
                    key.label = text;
                    isChanged = true;
                    break;
                }
            }
            // Leaves the outer loop after a match, since the inner break only ends the scan of one
            // key's codes.
            if(isChanged){
                break;
            }
        }
    }

    private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
        public void onPress(int primaryCode) {
            Log.d("KeyboardBuilder", "onPress-primaryCode = " + primaryCode);
        }

        public void onRelease(int primaryCode) {
            Log.d("KeyboardBuilder", "onRelease-primaryCode = " + primaryCode);
        }

        public void onKey(int primaryCode, int[] keyCodes) {
            Log.d("KeyboardBuilder", "onKey-primaryCode = " + primaryCode + "-keyCodes" + keyCodes);
            // Keyboard.KEYCODE_DELETE is negative, so it falls into the text-editing branch along
            // with ordinary character codes.
            if(primaryCode > 3999){
                _onKeyboardListener.onKey(primaryCode,keyCodes);
            }else{
                View focusCurrent = mActivity.getWindow().getCurrentFocus();
                // Without a focused EditText the key is dropped and nothing is kept for later.
                if (focusCurrent == null || !(focusCurrent instanceof EditText)) {
                    return;
                }
                EditText mEditText = (EditText) focusCurrent;
                Editable editable = mEditText.getText();
                int start = mEditText.getSelectionStart();
                if (primaryCode != Keyboard.KEYCODE_DELETE) {
                    // The code is cast to a single UTF-16 char and inserted at the selection
                    // start; a selected range is not replaced.
                    editable.insert(start, Character.toString((char) primaryCode));
                } else {
                    // Delete removes the character before the cursor and does nothing at position
                    // 0. Afterwards the cursor stays where the character was removed.
                    if (start > 0) {
                        editable.delete(start - 1, start);
                        mEditText.setSelection(start - 1);
                    }
                }
            }
        }

        public void onText(CharSequence text) {
            Log.d("KeyboardBuilder", "onText-text = " + text);
        }

        public void swipeLeft() {
            Log.d("KeyboardBuilder", "swipeLeft");
        }

        public void swipeRight() {
            Log.d("KeyboardBuilder", "swipeRight");
        }

        public void swipeDown() {
            Log.d("KeyboardBuilder", "swipeDown");
        }

        public void swipeUp() {
            Log.d("KeyboardBuilder", "swipeUp");
        }
    };

    public interface OnKeyboardListener {
        void onKey(int primaryCode, int[] keyCodes);
    }
}
