/*
 * An error whose code, message and details go back to the Dart side.
 */
package support.values

class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null,
) : Throwable(message)
