package com.garrivex.walkingman.utils

import android.content.Context
import android.content.SharedPreferences
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garrivex.walkingman.R

fun SharedPreferences.putAny(key: String, value: Any) = edit().apply {
    when (value) {
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        else -> putString(key, value.toString())
    }
}.apply()

private fun setMarked(context: Context, view: TextView, marked: Boolean) =
    view.setBackgroundColor(ContextCompat.getColor(context, if (marked) R.color.marked else R.color.unmarked))

// Gives the tapped speed label the look markTapped says, the other two the other look.
fun setSpeedLayout(context: Context, tapped: TextView, other: TextView, another: TextView, markTapped: Boolean) {
    setMarked(context, tapped, markTapped)
    setMarked(context, other, !markTapped)
    setMarked(context, another, !markTapped)
}

// With switchSound the label turns to the other sound text; returns the volume that it now says.
fun setVolumeAndChangeLayout(context: Context, soundLabel: TextView, switchSound: Boolean): Float {
    val soundOn = (soundLabel.text.toString() == context.getString(R.string.sound_on_text)) != switchSound
    soundLabel.setText(if (soundOn) R.string.sound_on_text else R.string.sound_off_text)
    setMarked(context, soundLabel, soundOn)
    return if (soundOn) 1f else 0f
}
