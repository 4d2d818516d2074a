/*
 * Shows the about screen and fills its version label with the installed package's versionName,
 * read from PackageManager.
 */
package com.garrivex.walkingman

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        aboutVersionTV.text = packageManager.getPackageInfo(packageName, 0).versionName
    }
}
