/*
 * Stand-in for an outside splash-screen installer (obfuscated as H.b_2) that MainActivity calls
 * before super.onCreate. It shows nothing here.
 */
package H

import android.app.Activity

class b_2 {
    companion object b {
        fun a(activity: Activity) {}
    }
}
