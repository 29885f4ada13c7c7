/*
 * Stand-in for Firebase Crashlytics, which no registry here serves: it logs each custom key it is
 * given. Nothing is kept or sent anywhere.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun setCustomKey(key: String, value: String) {
        Log.i("FirebaseCrashlytics", "custom key $key=$value")
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }
}
