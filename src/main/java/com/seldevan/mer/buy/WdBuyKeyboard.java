/*
 * Buy-page on-screen keyboard: a KeyboardView built from a keyboard XML, with a list of mode
 * fragments that can pop up over it. Keys are routed by their code compared with CODE_MODE. Higher
 * codes are page actions passed to the OnKeyboardListener. Lower codes edit the EditText that has
 * focus in the host Activity. The mode key itself shows the mode list, and a row tapped in that
 * list is reported through onMode with its position.
 */
package com.seldevan.mer.buy;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.vellerix.mer.R;

import java.util.List;

public final class WdBuyKeyboard extends RelativeLayout {

    public WdBuyKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this view, so bwk_lv_mode and bwk_keyboard are found on this view later.
        LayoutInflater.from(context).inflate(R.layout.buy_wd_keyboard, this, true);
    }

    /**
     * Every action code here and below lies in 4000..4019, above CODE_MODE, so onKey hands it to
     * the listener instead of typing it.
     */
    public static final int CODE_DESK_RESERVE = 4017;
    public static final int CODE_DESK_QUEUE = 4018;
    public static final int CODE_DESK_SETTLE = 4016;
    public static final int CODE_DESK_GOODS_COMMIT = 4019;
    public static final int CODE_DESK_ADD_GOODS = 4014;

    public static final int CODE_ADDR = 4010;
    public static final int CODE_ADD = 4013;
    public static final int CODE_COUR = 4003;
    public static final int CODE_DESK_OPEN = 4015;
    public static final int CODE_FINISH = 4000;
    public static final int CODE_IN_SHOP = 4001;
    public static final int CODE_LAST = 4004;
    public static final int CODE_NEXT = 4005;
    public static final int CODE_ORDER = 4012;
    public static final int CODE_ORDER_NO = 4002;
    public static final int CODE_PHONE = 4006;
    public static final int CODE_SEARCH = 4011;
    public static final int CODE_SET = 4009;
    public static final int CODE_SMS = 4007;
    public static final int CODE_TAKEN = 4008;
    /**
     * Divides action codes from typed characters; a key with exactly this code shows the mode
     * list.
     */
    private final int CODE_MODE = 3999;

    public interface OnKeyboardListener {
        public void onKey(int primaryCode, int[] keyCodes);

        public void onMode(int position);
    }

    /**
     * xml is the keyboard layout resource; listMode fills the mode list, whose rows show each
     * fragment's toString, its mode name. Call this after inflation, since both views are looked
     * up here.
     */
    public void initKeyboard(final OnKeyboardListener mKeyboardListener, int xml, List<FragmentBase> listMode) {
        final ListView lvMode = (ListView) findViewById(R.id.bwk_lv_mode);
        lvMode.setAdapter(new ArrayAdapter<FragmentBase>(getContext(), android.R.layout.simple_spinner_dropdown_item, listMode));
        Keyboard keyBoard = new Keyboard(getContext(), xml);
        KeyboardView keyboardView = (KeyboardView) findViewById(R.id.bwk_keyboard);
        keyboardView.setKeyboard(keyBoard);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(true);

        lvMode.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index, which matches the index in listMode as passed in.
                mKeyboardListener.onMode(position);
            }
        });

        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {

            @Override
            public void swipeUp() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // While the mode list is open, any key only closes the list and is otherwise
                // dropped.
                if (lvMode.getVisibility() == View.VISIBLE) {
                    lvMode.setVisibility(View.GONE);
                } else if (primaryCode > CODE_MODE) {
                    mKeyboardListener.onKey(primaryCode, keyCodes);
                } else if (primaryCode < CODE_MODE) {
                    // Assumes the view's context is an Activity; any other context type makes this
                    // cast throw.
                    Activity activity = (Activity) getContext();
                    View focusCurrent = activity.getWindow().getCurrentFocus();
                    // With no focused EditText the key is ignored.
                    if (focusCurrent == null || focusCurrent instanceof EditText == false) {
                    } else {
                        EditText mEditText = (EditText) focusCurrent;
                        Editable editable = mEditText.getText();
                        int start = mEditText.getSelectionStart();
                        // Keyboard.KEYCODE_DELETE is -5, below CODE_MODE, so it reaches this
                        // branch.
                        if (primaryCode == Keyboard.KEYCODE_DELETE) {
                            // At position 0 nothing is deleted. The cursor then stays at the deleted spot:
                            // "1234" with the cursor at 2 becomes "134" with the cursor at 1.
                            if (start > 0) {
                                editable.delete(start - 1, start);
                                mEditText.setSelection(start - 1);
                            }
                        } else {
                            // The code is typed as a character: 49 inserts "1" at the cursor.
                            editable.insert(start, Character.toString((char) primaryCode));
                        }
                    }
                } else {
                    // the mode key toggles the mode list
                    lvMode.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onPress(int primaryCode) {
            Log.d("WdBuyKeyboard", "onPress-primaryCode = " + primaryCode);
        }

        @Override
        public void onRelease(int primaryCode) {
            Log.d("WdBuyKeyboard", "onRelease-primaryCode = " + primaryCode);
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            Log.d("WdBuyKeyboard", "onKey-primaryCode = " + primaryCode + "-keyCodes" + keyCodes);
            if (primaryCode > CODE_MODE) {

            } else {
                Activity activity = (Activity) getContext();
                View focusCurrent = activity.getWindow().getCurrentFocus();
                if (focusCurrent == null || focusCurrent instanceof EditText == false) {
                    return;
                }
                EditText mEditText = (EditText) focusCurrent;
                Editable editable = mEditText.getText();
                int start = mEditText.getSelectionStart();
                if (primaryCode == Keyboard.KEYCODE_DELETE) {
                    if (start > 0) {
                        editable.delete(start - 1, start);
                        mEditText.setSelection(editable.length());
                    }
                } else {
                    editable.insert(start, Character.toString((char) primaryCode));
                }
            }
        }

        @Override
        public void onText(CharSequence text) {
            Log.d("WdBuyKeyboard", "onText-text = " + text);
        }

        @Override
        public void swipeLeft() {
            Log.d("WdBuyKeyboard", "swipeLeft");
        }

        @Override
        public void swipeRight() {
            Log.d("WdBuyKeyboard", "swipeRight");
        }

        @Override
        public void swipeDown() {
            Log.d("WdBuyKeyboard", "swipeDown");
        }

        @Override
        public void swipeUp() {
            Log.d("WdBuyKeyboard", "swipeUp");
        }
    };
}
