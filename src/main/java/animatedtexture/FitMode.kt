/*
 * How an image is fitted into its texture's box. fromName maps the names the Dart side sends;
 * anything else, null included, is COVER.
 */
package animatedtexture

enum class FitMode {
    COVER,
    CONTAIN,
    FIT_WIDTH,
    FIT_HEIGHT,
    SCALE_DOWN,
    FILL;

    companion object {
        fun fromName(name: String?): FitMode = when (name) {
            "contain" -> CONTAIN
            "fitWidth" -> FIT_WIDTH
            "fitHeight" -> FIT_HEIGHT
            "scaleDown" -> SCALE_DOWN
            "fill" -> FILL
            else -> COVER
        }
    }
}
