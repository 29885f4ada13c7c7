/*
 * Holds a multi-window flag and a Configuration that stays null unless it is passed to the
 * secondary constructor.
 */
package app.config

import android.content.res.Configuration

internal class ConfigurationChangeInfo(
    val multiWindow: Boolean,
) {
    var newConfig: Configuration? = null
        private set

    constructor(multiWindow: Boolean, newConfig: Configuration) : this(multiWindow) {
        this.newConfig = newConfig
    }
}
