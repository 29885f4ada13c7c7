/*
 * Obtains the GL renderer, vendor and version strings by briefly creating an offscreen EGL
 * context, and keeps the renderer in the impeller_config preferences under gl_renderer.
 * queryGlStrings does the raw EGL work and throws when any step fails. getGlStrings memoizes that
 * result for the process, or an empty map after a failure, so a failed probe is not repeated.
 * resolveRenderer prefers the stored value, while loadAndPersist always probes and stores.
 */
package app.render

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.util.Log

/**
 * GpuInfoReader: reads the GL renderer / vendor / version strings via an EGL pbuffer headless context.
 *
 * The renderer string is persisted to SharedPreferences("impeller_config").
 */
object GpuInfoReader {
    /** Cache: filled on first read, reused thereafter. Lives in object for process lifetime. */
    @Volatile
    private var cachedGlStrings: Map<String, String>? = null

    /**
     * Resolve gl_renderer string.
     * Hits SharedPreferences("impeller_config").gl_renderer first (same path as [loadAndPersist]);
     * on miss, falls back to EGL pbuffer [getGlStrings] and back-writes to SharedPreferences on hit.
     * Returns null if both sources miss.
     */
    @Synchronized
    fun resolveRenderer(context: Context): String? {
        val prefs = context.getSharedPreferences("impeller_config", Context.MODE_PRIVATE)
        // A stored empty string counts as a miss, same as absence, so the probe runs in that case
        // too.
        prefs.getString("gl_renderer", null)?.takeIf { it.isNotEmpty() }?.let { return it }
        // Returns null both when the probe failed, since getGlStrings then gives an empty map, and
        // when the driver reported an empty renderer.
        val fallback = getGlStrings()["gl_renderer"]?.takeIf { it.isNotEmpty() } ?: return null
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // later reads in this process find the stored value.
        prefs.edit().putString("gl_renderer", fallback).apply()
        return fallback
    }

    /**
     * Use EGL pbuffer offscreen context to read GL_RENDERER / GL_VENDOR / GL_VERSION strings.
     * Steps: eglGetDisplay -> initialize -> chooseConfig (pbuffer + GLES2) -> createContext (opengl_es2)
     * -> createPbufferSurface -> makeCurrent -> glGetString -> cleanup.
     * Exceptions propagate to caller; [getGlStrings] is responsible for catching.
     */
    internal fun queryGlStrings(): Map<String, String> {
        val display: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) throw IllegalStateException("eglGetDisplay failed")

        // eglInitialize writes the major version into index 0 and the minor into index 1; neither
        // is used afterwards.
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw IllegalStateException("eglInitialize failed")
        }

        // Both start as the EGL no-object sentinels so the finally block can tell which were
        // actually created and destroy only those.
        var context: EGLContext = EGL14.EGL_NO_CONTEXT
        var surface: EGLSurface = EGL14.EGL_NO_SURFACE
        try {
            // Asks for a config usable both for ES 2 rendering and for pbuffer surfaces; EGL_NONE
            // ends the attribute list.
            val configAttribs =
                intArrayOf(
                    EGL14.EGL_RENDERABLE_TYPE,
                    EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE,
                    EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE,
                )
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            // At most one config is requested, and a successful call that matched zero configs
            // still counts as failure, hence the numConfigs check.
            if (!EGL14.eglChooseConfig(
                    display,
                    configAttribs,
                    0,
                    configs,
                    0,
                    1,
                    numConfigs,
                    0,
                ) ||
                numConfigs[0] <= 0
            ) {
                throw IllegalStateException("eglChooseConfig failed")
            }
            val config = configs[0] ?: throw IllegalStateException("no EGLConfig")

            val contextAttribs =
                intArrayOf(
                    EGL14.EGL_CONTEXT_CLIENT_VERSION,
                    2,
                    EGL14.EGL_NONE,
                )
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
            if (context == EGL14.EGL_NO_CONTEXT) throw IllegalStateException("eglCreateContext failed")

            // A 1x1 pbuffer is the smallest surface that lets the context be made current, which
            // glGetString needs.
            val surfaceAttribs =
                intArrayOf(
                    EGL14.EGL_WIDTH,
                    1,
                    EGL14.EGL_HEIGHT,
                    1,
                    EGL14.EGL_NONE,
                )
            surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0)
            if (surface == EGL14.EGL_NO_SURFACE) throw IllegalStateException("eglCreatePbufferSurface failed")

            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw IllegalStateException("eglMakeCurrent failed")
            }

            // A null from glGetString becomes an empty string, so all three keys are always
            // present in a successful result.
            val renderer = GLES20.glGetString(GLES20.GL_RENDERER) ?: ""
            val vendor = GLES20.glGetString(GLES20.GL_VENDOR) ?: ""
            val glVersion = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
            return mapOf(
                "gl_renderer" to renderer,
                "gl_vendor" to vendor,
                "gl_version" to glVersion,
            )
        } finally {
            // Unbinds before destroying so the surface and context are not current when released;
            // this also runs on success, after the strings are already in the map.
            EGL14.eglMakeCurrent(
                display,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            )
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
        }
    }

    /**
     * Memoized EGL GLES probe. Runs [queryGlStrings] on first call and caches the result
     * in [cachedGlStrings] for the rest of the process. Any exception inside [queryGlStrings] is
     * caught here, logged at WARN, and falls back to an empty map (also cached).
     */
    fun getGlStrings(): Map<String, String> {
        cachedGlStrings?.let { return it }
        val result =
            try {
                queryGlStrings()
            } catch (e: Exception) {
                Log.w("GpuInfoReader", "query gl strings failed: $e")
                emptyMap()
            }
        cachedGlStrings = result
        return result
    }

    /**
     * Calls [getGlStrings] (memoized) and if gl_renderer is non-empty writes it to
     * SharedPreferences(impeller_config).gl_renderer via apply(). Returns the same map snapshot.
     */
    fun loadAndPersist(context: Context): Map<String, String> {
        // Unlike resolveRenderer this never reads the stored value first and overwrites it
        // whenever the probe yields a non-empty renderer.
        val gl = getGlStrings()
        val renderer = gl["gl_renderer"]
        if (!renderer.isNullOrEmpty()) {
            val prefs = context.getSharedPreferences("impeller_config", Context.MODE_PRIVATE)
            prefs.edit().putString("gl_renderer", renderer).apply()
        }
        return gl
    }
}
