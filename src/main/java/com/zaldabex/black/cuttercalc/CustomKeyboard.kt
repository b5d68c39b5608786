/*
 * Replaces the system soft keyboard with an in-activity KeyboardView for the EditText fields
 * passed to registerEditText. The constructor loads the keyboard layout into the view and sends
 * each key press to whichever EditText currently has window focus. registerEditText adds focus,
 * click and touch listeners, so the view shows when a field gains focus or is tapped and hides
 * when focus leaves. The system keyboard is held back in two ways: by the window's soft input mode
 * and by dismissing it each time the custom view is shown.
 */
package com.zaldabex.black.cuttercalc

import android.app.Activity
import android.content.Context
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.text.Editable
import android.text.InputType
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * viewId must name a KeyboardView in the host's content view, which has to be set before
 * construction; layoutId is an XML keyboard layout resource.
 */
class CustomKeyboard(private val mHostActivity: Activity, viewId: Int, layoutId: Int) {

    private val mKeyboardView: KeyboardView

    init {
        mKeyboardView = mHostActivity.findViewById(viewId)
        mKeyboardView.keyboard = Keyboard(mHostActivity, layoutId)
        mKeyboardView.isPreviewEnabled = false
        mKeyboardView.setOnKeyboardActionListener(object : KeyboardView.OnKeyboardActionListener {
            override fun onKey(primaryCode: Int, keyCodes: IntArray) {
                // Precondition: a view has focus and it is an EditText; otherwise the !! or the
                // cast throws.
                val focusCurrent: View = mHostActivity.window.currentFocus!!
                focusCurrent.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                val edittext: EditText = focusCurrent as EditText
                var editable: Editable? = edittext.text
                val start: Int = edittext.selectionStart
                if (primaryCode == Keyboard.KEYCODE_DELETE) {
                    // Removes only the character just before selectionStart, so a selected range
                    // is not cleared. With "12" and the cursor at 2, index 1 goes and "1" is left;
                    // at position 0 nothing happens.
                    if (editable != null && start > 0) editable.delete(start - 1, start)
                } // backspace
                else {
                    // Any other code is taken as a character code, so code 55 inserts "7" at the
                    // cursor.
                    editable!!.insert(start, primaryCode.toChar().toString())
                }
            }

            override fun onPress(primaryCode: Int) {}
            override fun onRelease(primaryCode: Int) {}
            override fun onText(text: CharSequence) {}
            override fun swipeDown() {}
            override fun swipeLeft() {}
            override fun swipeRight() {}
            override fun swipeUp() {}
        })
        // Keeps the system keyboard from opening on its own when the window or a field gains
        // focus.
        mHostActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    val isCustomKeyboardVisible: Boolean get() {
        return mKeyboardView.visibility == View.VISIBLE
    }

    /**
     * Also closes the system keyboard for v's window in case it is already open.
     */
    private fun showCustomKeyboard(v: View?) {
        mKeyboardView.visibility = View.VISIBLE
        mKeyboardView.isEnabled = true
        if (v != null) (mHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            v.windowToken, 0
        )
    }

    fun hideCustomKeyboard() {
        mKeyboardView.visibility = View.GONE
        mKeyboardView.isEnabled = false
    }

    fun registerEditText(editText: EditText) {

        // Visibility follows focus, so moving to a view with no custom keyboard listener hides it.
        editText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v:View?, hasFocus:Boolean) {

                if (hasFocus) showCustomKeyboard(v) else hideCustomKeyboard()
            }
        }

        // Needed because tapping a field that already has focus causes no focus change, so a
        // hidden keyboard would not reappear.
        editText.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v:View?) {
                showCustomKeyboard(v)
            }
        })

        // Let the EditText handle the touch (cursor placement) without opening the system keyboard
        editText.setOnTouchListener(object :View.OnTouchListener {
            override fun onTouch(v:View?, event:  MotionEvent):Boolean {
                val inType = editText.inputType
                // With TYPE_NULL the field's own touch handling still moves the cursor but does
                // not open the system keyboard; restoring inType afterwards keeps the field's real
                // input type.
                editText.inputType =  InputType.TYPE_NULL
                editText.onTouchEvent(event)
                editText.inputType = inType
                // The touch was handled above, click listener included; returning true keeps the
                // field from handling it again with its real input type.
                return true
            }
        })
    }


}
