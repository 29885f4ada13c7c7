/*
 * Holds a multi-window flag and an optional new Configuration, which stays null unless the
 * secondary constructor is used.
 */
package app.config

import android.content.res.Configuration

class ConfigurationChangeEvent(
    val multiWindow: Boolean,
) {
    var newConfig: Configuration? = null
        private set

    constructor(multiWindow: Boolean, newConfig: Configuration) : this(multiWindow) {
        this.newConfig = newConfig
    }
}
