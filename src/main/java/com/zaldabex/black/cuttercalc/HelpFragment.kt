/*
 * Builds the help dialog: it shows the user manual text, and it has a Close button that cancels
 * the dialog and a Share button that sends the app's name and a fixed store-page line as plain
 * text.
 */
package com.zaldabex.black.cuttercalc

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class HelpFragment: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fragment must be attached to an activity here, because the !! throws when activity
        // is null.
        return activity!!.let {
            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(it)
            builder.setMessage(resources.getString(R.string.user_manual))

                .setNegativeButton(R.string.CLOSE,
                    DialogInterface.OnClickListener { dialog, id ->
                        dialog.cancel()
                    })

                .setNeutralButton(getString(R.string.share),
                    DialogInterface.OnClickListener { dialog, id ->

                        val share = Intent(Intent.ACTION_SEND)
                        // The plain-text MIME type limits the chooser to apps that accept text.
                        share.type = "text/plain"

                        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cutting_modes_calculator))
                        share.putExtra(
                            Intent.EXTRA_TEXT,
                            getString(R.string.cutting_modes_calculator)+"\n\n"+"https://play.google.com/store/apps/details?id=com.zaldabex.black.cuttercalc"
                        )
                        // Wrapping the intent in createChooser shows a picker titled with the
                        // share string every time, instead of a remembered default app.
                        startActivity(Intent.createChooser(share, getString(R.string.share)))

                    })

            builder.create()
        }

    }




}
