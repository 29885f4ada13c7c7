/*
 * Stand-in for Firebase Crashlytics, which no registry here serves: it keeps the latest value of
 * each custom key and logs it. Nothing is sent anywhere.
 */
package com.google.firebase.crashlytics

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class FirebaseCrashlytics private constructor() {
    private val customKeys = ConcurrentHashMap<String, String>()

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
        Log.i("FirebaseCrashlytics", "custom key $key=$value")
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }
}
