/*
 * Drives MainActivity under Robolectric through its real views, menu and dialogs, and checks the
 * two cutting-mode formulas, the on-screen keyboard, the saved settings and the help dialogs.
 * Before each test, launch builds a fresh activity from the manifest's launch intent and stores
 * its controller, which the helpers read through activity. Inputs go in through setText, so the
 * activity's recalculation runs as each field changes, and the expected numbers follow from the
 * defaults Sz 0.2, Z 2, N1 10000, D 100 and N2 10000.
 */
package com.zaldabex.black.cuttercalc

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.inputmethodservice.KeyboardView
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter rather than a stored value, so after launch runs again it returns the new activity.
     */
    private val activity get() = controller.get()

    /** Starts the app as a launcher does: through the manifest's MAIN/LAUNCHER entry. */
    @Before
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // The non-null assertion fails the test at once if the manifest has no launcher entry for
        // the package.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        // setup takes the activity through create, start, resume and visible, so views and
        // listeners exist before any test step.
        controller = Robolectric.buildActivity(launcher, intent).setup()
    }

    private fun field(id: Int): EditText = activity.findViewById(id)
    private fun text(id: Int) = field(id).text.toString()
    private fun type(id: Int, value: String) = field(id).setText(value)

    /**
     * A result field is blue and disabled, while each input listed with it is black and editable.
     */
    private fun assertResult(id: Int, vararg inputs: Int) {
        assertEquals(Color.BLUE, field(id).currentTextColor)
        assertFalse(field(id).isEnabled)
        for (input in inputs) {
            assertEquals(Color.BLACK, field(input).currentTextColor)
            assertTrue(field(input).isEnabled)
        }
    }

    /**
     * Opens a dialog the way the overflow menu does: inflate the options menu, select the item,
     * then flush the fragment transaction so the DialogFragment and its dialog exist.
     */
    private fun menuDialog(itemId: Int, tag: String): AlertDialog {
        val menu = PopupMenu(activity, View(activity)).menu
        activity.onCreateOptionsMenu(menu)
        assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)))
        activity.supportFragmentManager.executePendingTransactions()
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        assertTrue(dialog.isShowing)
        return dialog
    }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Running the main looper lets work posted by the click, such as dismissal or starting an
        // activity, finish before the test checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsAnImageAndComputesSAndVFromTheDefaults() {
        assertNotNull(activity.findViewById<ImageView>(R.id.imageView).drawable)
        assertEquals("4.0", text(R.id.editTextS))
        // V is pi times D times N2 over 1000: 3.1416 × 100 × 10000 / 1000 gives 3141.6.
        assertEquals("3141.6", text(R.id.editTextV))
        assertResult(R.id.editTextS)
        assertResult(R.id.editTextV)
    }

    @Test
    fun group1ComputesWhicheverFieldALongPressMadeTheResult() {
        type(R.id.editTextSz, "0.1")
        // S is Sz × Z × N1 / 1000, so 0.1 × 2 × 10000 / 1000 gives 2.0.
        assertEquals("2.0", text(R.id.editTextS))

        field(R.id.editTextSz).performLongClick()
        assertResult(R.id.editTextSz, R.id.editTextS, R.id.editTextZ, R.id.editTextN1)
        type(R.id.editTextS, "8")
        // Sz = S × 1000 / (Z × N1) = 8000 / 20000 = 0.40.
        assertEquals("0.40", text(R.id.editTextSz))

        field(R.id.editTextZ).performLongClick()
        assertResult(R.id.editTextZ, R.id.editTextS, R.id.editTextSz, R.id.editTextN1)
        type(R.id.editTextS, "8.4")
        // 8400 / (0.40 × 10000) is 2.1, and its fraction of 0.1 rounds down to 2.
        assertEquals("2", text(R.id.editTextZ))

        field(R.id.editTextN1).performLongClick()
        assertResult(R.id.editTextN1, R.id.editTextS, R.id.editTextSz, R.id.editTextZ)
        type(R.id.editTextZ, "4")
        // N1 = 8.4 × 1000 / (0.40 × 4) = 5250.
        assertEquals("5250", text(R.id.editTextN1))

        field(R.id.editTextS).performLongClick()
        assertResult(R.id.editTextS, R.id.editTextSz, R.id.editTextZ, R.id.editTextN1)
        type(R.id.editTextN1, "1000")
        // 0.40 × 4 × 1000 / 1000 gives 1.6.
        assertEquals("1.6", text(R.id.editTextS))
    }

    @Test
    fun group1Rules() {
        // an empty field or a lone "." counts as 0
        type(R.id.editTextSz, ".")
        assertEquals("0.0", text(R.id.editTextS))
        type(R.id.editTextSz, "")
        assertEquals("0.0", text(R.id.editTextS))
        type(R.id.editTextSz, "0.2")

        // customRound: a fraction above 0.2 rounds up
        field(R.id.editTextZ).performLongClick()
        type(R.id.editTextS, "5")
        // 5000 / (0.2 × 10000) is 2.5, and its fraction of 0.5 is above 0.2, so Z becomes 3.
        assertEquals("3", text(R.id.editTextZ))
        // a zero N1 leaves the result empty
        type(R.id.editTextN1, "0")
        assertEquals("", text(R.id.editTextZ))

        // a Z that is not a whole number counts as 0, so Sz stays empty
        field(R.id.editTextSz).performLongClick()
        type(R.id.editTextN1, "10000")
        type(R.id.editTextZ, "2")
        // 5 × 1000 / (2 × 10000) gives 0.25.
        assertEquals("0.25", text(R.id.editTextSz))
        type(R.id.editTextZ, "2.5")
        assertEquals("", text(R.id.editTextSz))
    }

    @Test
    fun group2ComputesWhicheverFieldALongPressMadeTheResult() {
        type(R.id.editTextD, "200")
        assertEquals("6283.2", text(R.id.editTextV))
        type(R.id.editTextN2, "5000")
        assertEquals("3141.6", text(R.id.editTextV))

        field(R.id.editTextD).performLongClick()
        assertResult(R.id.editTextD, R.id.editTextV, R.id.editTextN2)
        type(R.id.editTextV, "1570.8")
        // D = 1570.8 × 1000 / (3.1416 × 5000) gives 100.
        assertEquals("100", text(R.id.editTextD))

        field(R.id.editTextN2).performLongClick()
        assertResult(R.id.editTextN2, R.id.editTextV, R.id.editTextD)
        type(R.id.editTextV, "3141.6")
        // With D back at 100, N2 = 3141.6 × 1000 / (3.1416 × 100) gives 10000.
        assertEquals("10000", text(R.id.editTextN2))
        // a zero D leaves N2 empty
        type(R.id.editTextD, "")
        assertEquals("", text(R.id.editTextN2))
    }

    @Test
    fun onScreenKeysTypeIntoTheFocusedFieldAndBackHidesThem() {
        val keyboard = activity.findViewById<KeyboardView>(R.id.keyboardView)
        val sz = field(R.id.editTextSz)
        // a tap opens the on-screen keys and never asks for the system keyboard
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            sz.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        assertFalse(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        // The keyboard is shown by posted work, so the looper must run before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, keyboard.visibility)
        field(R.id.editTextN1).requestFocus()
        // Moving focus away and back shows that a focus change leaves the keys visible.
        sz.requestFocus()
        assertEquals(View.VISIBLE, keyboard.visibility)

        // KeyboardView keeps its listener private, so reflection fetches the listener the activity
        // installed, letting keys be sent without touching the view.
        val getListener = KeyboardView::class.java.getDeclaredMethod("getOnKeyboardActionListener")
        getListener.isAccessible = true
        val keys = getListener.invoke(keyboard) as KeyboardView.OnKeyboardActionListener
        sz.setSelection(sz.length())
        // The two -5 codes delete back from the end, turning the default 0.2 into 0, and then "."
        // and "5" make 0.5, which sets S to 10.0.
        for (code in intArrayOf(-5, -5, '.'.code, '5'.code)) keys.onKey(code, intArrayOf(code))
        assertEquals("0.5", sz.text.toString())
        assertEquals("10.0", text(R.id.editTextS))
        sz.setSelection(0)
        // With the cursor at the start there is nothing before it to delete, so the text stays the
        // same.
        keys.onKey(-5, intArrayOf(-5))
        assertEquals("0.5", sz.text.toString())

        // The first back press only hides the keys, and the second one finishes the activity.
        activity.onBackPressed()
        assertEquals(View.GONE, keyboard.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pausingSavesTheInputsForTheNextStart() {
        type(R.id.editTextSz, "0.1")
        type(R.id.editTextD, "50")
        // The inputs are written during pause, so the full teardown must finish before the
        // preferences are read.
        controller.pause().stop().destroy()
        val prefs = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE)
        assertEquals("0.1", prefs.getString("Sz", null))

        // A new launch reads the saved inputs back: Sz 0.1 gives S 2.0, and D 50 with the default
        // N2 10000 gives V 1570.8.
        launch()
        assertEquals("0.1", text(R.id.editTextSz))
        assertEquals("2.0", text(R.id.editTextS))
        assertEquals("1570.8", text(R.id.editTextV))
    }

    @Test
    fun howToUseShowsTheManualClosesAndShares() {
        var dialog = menuDialog(R.id.action_how_to_use, "how_to_use_dialog")
        val name = activity.getString(R.string.cutting_modes_calculator)
        assertEquals(activity.getString(R.string.user_manual),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button closes the dialog.
        click(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)

        dialog = menuDialog(R.id.action_how_to_use, "how_to_use_dialog")
        // The neutral button starts a chooser that wraps a plain-text send intent.
        click(dialog, DialogInterface.BUTTON_NEUTRAL)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The older typed getParcelableExtra is used, which is why the deprecation warning is
        // suppressed.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        // The subject is the app name, and the body is that name, a blank line and the app's store
        // page address.
        assertEquals(name, share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("$name\n\nhttps://play.google.com/store/apps/details?id=com.zaldabex.black.cuttercalc",
            share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun modesShowsTheModesAndCloses() {
        // This dialog is only checked to open from its menu item and to close from its negative
        // button.
        val dialog = menuDialog(R.id.action_modes, "modes_dialog")
        click(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
    }
}
