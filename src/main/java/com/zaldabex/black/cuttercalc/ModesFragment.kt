package com.zaldabex.black.cuttercalc

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ModesFragment: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity.
        val builder = AlertDialog.Builder(activity!!)
        // Get the layout inflater
        val inflater = activity!!.layoutInflater

        val v = inflater.inflate(R.layout.modes_dialog, null)

        builder
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            .setView(v)
            // Add action buttons

            .setNegativeButton(R.string.CLOSE,
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.cancel()
                })
        // The dialog shows only the inflated layout and a Close button, which cancels it.
        return builder.create()
    }
}
