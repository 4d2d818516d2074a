package com.garrivex.walkingman.helper

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.garrivex.walkingman.R

// Builds the rate-us dialog; either button runs its action, then the dialog dismisses itself.
class RateUsDialogHelper(context: Context) {
    private val builder = AlertDialog.Builder(context).setMessage(R.string.rate_us_text)

    fun setCancelable(cancelable: Boolean) { builder.setCancelable(cancelable) }

    fun yesIconClickListener(action: () -> Unit) { builder.setPositiveButton(R.string.yes) { _, _ -> action() } }

    fun noIconClickListener(action: () -> Unit) { builder.setNegativeButton(R.string.no) { _, _ -> action() } }

    fun create(): AlertDialog = builder.create()
}
