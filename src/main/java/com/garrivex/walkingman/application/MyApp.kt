package com.garrivex.walkingman.application

import android.app.Application
import com.garrivex.walkingman.R
import com.google.gson.Gson

class MyApp : Application() {

    companion object {
        lateinit var cityResponse: CityResponse
        // Milliseconds of walks played; HomeActivity requests an interstitial above 75000.
        var countForInterstitialAd = 0L
        var rateUsDialogShowed = false
    }

    override fun onCreate() {
        super.onCreate()
        cityResponse = resources.openRawResource(R.raw.cities).reader().use {
            Gson().fromJson(it, CityResponse::class.java)
        }
    }
}

// The city list in res/raw/cities.json. country is the drawable name of the city's flag.
class CityResponse(val city: List<City>)

class City(
    val name: String,
    val country: String,
    val videos: List<String>,
    val radioUrls: List<String>?,
    val radioNames: List<String>?
)
