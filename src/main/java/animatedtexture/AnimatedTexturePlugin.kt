/*
 * Serves a Flutter method channel that creates, pauses, resumes, cancels and disposes animated
 * image textures, each backed by an AnimatedTexture session that decodes on a small background
 * pool and renders on a dedicated handler thread. A create call tries an exact pooled match first,
 * then rebinds a same-size pooled session, and only then loads a new session. A session sits in
 * pendingByRequestId until its onLoaded callback runs and in sessionsByTextureId after that.
 * Disposed or cancelled textures return to a bounded pool for reuse. None of the maps is
 * synchronized, so every access to them must stay on one thread.
 */
package animatedtexture

import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.util.Log
import app.render.AnimTextureGate
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

class AnimatedTexturePlugin : FlutterPlugin, MethodCallHandler {
  private var channel: MethodChannel? = null
  private var textureRegistry: TextureRegistry? = null
  private var renderThread: HandlerThread? = null
  private var renderHandler: Handler? = null

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set by pauseAll and resumeAll. New and reused sessions copy it into setUnfocusedAsync, and
   * returnSession disposes sessions instead of pooling them while it is true.
   */
  private var paused = false

  // Releases still pending in the session registry; they count toward the session cap.
  private fun releaseQueue() = sessionTracker.releaseQueue()

  // Animated textures need API 28+ and the gate's cached check.
  private fun supportsAnimatedTextures(): Boolean {
    // Comparing with true rejects both false and null.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && AnimTextureGate.getCachedHit() == true
  }

  // textureId is the source of truth. Pending sessions map
  // requestId -> session until the create callback lands.
  private val sessionsByTextureId = mutableMapOf<Long, AnimatedTexture>()
  private val pendingByRequestId = mutableMapOf<Int, PendingSession>()
  /**
   * Lets a cancel find a session by requestId after create has already replied with its texture
   * id; handleDispose removes entries by value.
   */
  private val textureIdByRequestId = mutableMapOf<Int, Long>()

  private class PendingSession(
    val session: AnimatedTexture,
    // True when the session was taken from the pool; cancelling then stops the
    // pending decode instead of disposing the session.
    val pooled: Boolean = false,
  ) {
    // Read by the onLoaded callback, which then disposes or repools the session and answers the
    // original create call with a cancelled error.
    var cancelled: Boolean = false
  }

  // Idle sessions kept for reuse, keyed by path, size, fit and alignment;
  // the oldest entry is evicted first.
  private val pooledSessions = mutableMapOf<PoolKey, AnimatedTexture>()
  private val sessionTracker = PlaybackRegistry()
  /**
   * Live and still-loading sessions, but not pooled ones. A new list is built on every read.
   */
  private val allSessions: List<AnimatedTexture>
    get() = sessionsByTextureId.values + pendingByRequestId.values.map { it.session }

  /**
   * The render thread and texture registry are set up before the handler is registered, so the
   * first call already finds both.
   */
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    textureRegistry = binding.textureRegistry
    val handlerThread = HandlerThread("animated-texture-render").also { it.start() }
    renderThread = handlerThread
    renderHandler = Handler(handlerThread.looper)
    val methodChannel = MethodChannel(binding.binaryMessenger, CHANNEL)
    methodChannel.setMethodCallHandler(this)
    channel = methodChannel
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Shut down the session registry before releasing the sessions.
    sessionTracker.shutdown(waitForRenderIdle = true)
    // Unhooking the channel before releaseAll stops new calls from adding sessions while the maps
    // are emptied. The render thread is quit last so that releaseAll can still drain it.
    channel?.setMethodCallHandler(null)
    channel = null
    textureRegistry = null
    releaseAll()
    renderThread?.quitSafely()
    renderThread = null
    renderHandler = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "create" -> handleCreate(call, result)
      "cancel" -> handleCancel(call, result)
      "dispose" -> handleDispose(call, result)
      "pause" -> handlePause(call, result)
      "resume" -> handleResume(call, result)
      "imageSize" -> getImageSize(call, result)
      "isSupported" -> result.success(supportsAnimatedTextures())
      "isRouteBareEnabled" -> result.success(supportsAnimatedTextures() && AnimTextureGate.getRouteBare())
      else -> result.notImplemented()
    }
  }

  // Drops the pool and marks every live session unfocused.
  fun pauseAll() {
    // Repeated calls do nothing until resumeAll clears the flag.
    if (paused) return
    paused = true
    clearPool()
    for (session in allSessions) session.setUnfocusedAsync(true)
  }

  fun resumeAll() {
    if (!paused) return
    paused = false
    for (session in allSessions) session.setUnfocusedAsync(false)
  }

  // From TRIM_MEMORY_RUNNING_LOW upward, drop the pooled sessions.
  @Suppress("DEPRECATION")
  fun onTrimMemory(level: Int) {
    if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
      clearPool()
    }
  }

  // Reuses a pooled session of the same size, rebinding it to the requested path.
  private fun takePooledSession(
    path: String,
    width: Int,
    height: Int,
    fit: FitMode,
    alignX: Float,
    alignY: Float,
    dpr: Float,
    requestId: Int,
    result: Result,
  ): Boolean {
    // Matches on width and height only, because rebind below switches the session to the requested
    // path, fit and alignment. The first such key in insertion order wins.
    val key = pooledSessions.keys.firstOrNull {
      it.width == width && it.height == height
    } ?: return false
    val session = pooledSessions.remove(key) ?: return false
    val ageMs = session.elapsed()
    val pending = PendingSession(session, pooled = true)
    pendingByRequestId[requestId] = pending
    // Guards against onLoaded firing more than once, since a Result may be answered only once.
    var settled = false
    session.rebind(
      path,
      fit,
      alignX,
      alignY,
      dpr,
      beforeSwap = { session.setUnfocusedAsync(paused) },
      onReady = onPooledSessionReady@{ error ->
        if (settled) return@onPooledSessionReady
        settled = true
        // The request leaves the pending map whatever the outcome. Cancellation is checked before
        // success, so a cancelled create never registers a texture id.
        pendingByRequestId.remove(requestId)
        if (pending.cancelled) {
          // Cancelled: hand the session back to the pool.
          returnSession(session)
          result.error("cancelled", "create cancelled (requestId $requestId)", null)
          return@onPooledSessionReady
        }
        if (error == null) {
          sessionsByTextureId[session.surfaceId] = session
          textureIdByRequestId[requestId] = session.surfaceId
          session.resume()
          Log.i(TAG, "surface reuse ${width}x${height} texture=${session.surfaceId} pooledFor=${ageMs}ms path=$path")
          result.success(session.surfaceId)
        } else {
          // A failed rebind is disposed instead of being pooled again.
          session.disposeAndRelease()
          result.error("decode_error", "failed to decode $path", error)
        }
      },
    )
    // True tells handleCreate that the request is taken and that the reply will come later through
    // onLoaded.
    return true
  }

  private fun clearPool() {
    if (pooledSessions.isEmpty()) return
    // The map is copied and cleared first, so it is already empty while its sessions are disposed.
    val items = pooledSessions.values.toList()
    pooledSessions.clear()
    items.forEach { it.disposeAndRelease() }
  }

  private fun releaseAll() {
    // Snapshot taken before the maps are cleared, since allSessions reads them.
    val all = allSessions + pooledSessions.values
    sessionsByTextureId.clear()
    pendingByRequestId.clear()
    textureIdByRequestId.clear()
    pooledSessions.clear()
    for (session in all) {
      session.dispose()
    }
    // If the render thread did not drain, the in-flight session is released
    // later on the render thread instead of inline.
    val inFlight = if (drainRenderThread()) null else sessionTracker.takeInFlight()
    // Every tracked session except the in-flight one is released here, on the calling thread.
    for (session in sessionTracker.disposingTextures().toList()) {
      if (session !== inFlight) session.releaseAll()
    }
    if (inFlight != null) {
      Log.w(TAG, "render drain timed out; deferring release of in-flight session")
      // postAtFrontOfQueue puts the deferral ahead of any queued render work. It returns false
      // when the looper is exiting, and a null handler also counts as not scheduled.
      val scheduled = renderHandler?.postAtFrontOfQueue { deferRelease(inFlight) } ?: false
      if (!scheduled) Log.w(TAG, "could not schedule deferred release for in-flight session")
    }
  }

  // Waits up to 500 ms for the render thread to run everything queued so far.
  private fun drainRenderThread(): Boolean {
    // With no render thread, or when the post fails because its looper is exiting, there is
    // nothing to wait for, so both count as drained.
    val handler = renderHandler ?: return true
    val latch = CountDownLatch(1)
    if (!handler.post { latch.countDown() }) return true
    return try {
      // The latch trips only after the handler has run every undelayed message queued before it,
      // because messages run in order.
      val drained = latch.await(500, TimeUnit.MILLISECONDS)
      if (!drained) Log.w(TAG, "render thread drain timed out after 500ms")
      drained
    } catch (_: InterruptedException) {
      // Restores the interrupt flag for callers further up and reports the thread as not drained.
      Thread.currentThread().interrupt()
      false
    }
  }

  private fun deferRelease(session: AnimatedTexture) {
    // Runs once the render thread finishes its current message, then hops to the front of the main
    // queue so the release itself happens on the main thread.
    mainHandler.postAtFrontOfQueue { session.releaseAll() }
  }

  private fun evictOldestPooled(): Boolean {
    // mutableMapOf keeps insertion order, so the first key is the oldest pooled entry.
    val key = pooledSessions.keys.firstOrNull() ?: return false
    pooledSessions.remove(key)?.disposeAndRelease()
    return true
  }

  // Pools the session for reuse; disposes it instead while paused, when it has
  // no path or size, when it is too large, or when its key is already pooled.
  private fun returnSession(session: AnimatedTexture) {
    if (paused) {
      session.disposeAndRelease()
      return
    }
    val path = session.path
    val width = session.surfaceWidth
    val height = session.surfaceHeight
    if (path.isNullOrEmpty() || width <= 0 || height <= 0) {
      session.disposeAndRelease()
      return
    }
    // The area is computed in Long to avoid Int overflow. For example, 1280x1280 gives exactly
    // 1,638,400 and is pooled, while 1281x1280 gives 1,639,680 and is disposed.
    val area = width.toLong() * height.toLong()
    if (area > 1_638_400L) {
      Log.i(TAG, "skip pooling large surface ${width}x${height} = $area px > 1638400")
      session.disposeAndRelease()
      return
    }
    val key = PoolKey(path, width, height, session.fit, session.alignX, session.alignY)
    // Only one idle session is kept per key, so a duplicate is disposed rather than replacing the
    // older entry.
    if (pooledSessions.containsKey(key)) {
      session.disposeAndRelease()
      return
    }
    session.markPooled()
    pooledSessions[key] = session
    // Adding a seventh entry evicts the oldest, so at most MAX_POOLED (6) stay idle.
    if (pooledSessions.size > MAX_POOLED) {
      evictOldestPooled()
    }
  }

  private fun handleCancel(call: MethodCall, result: Result) {
    val requestId = getIntArg(call, "requestId") ?: run {
      result.error("decode_error", "missing requestId", null)
      return
    }
    // A still-loading create is only flagged here and the cancel call succeeds at once. The create
    // call is answered later by its onLoaded callback.
    pendingByRequestId[requestId]?.let {
      it.cancelled = true
      // A pooled session only stops its pending decode; the create callback
      // sees `cancelled` and returns the session to the pool.
      if (it.pooled) it.session.cancelPendingDecode() else it.session.disposeAndRelease()
      result.success(null)
      return
    }
    // A create that has already finished is undone like a dispose, and its texture goes back to
    // the pool. An unknown requestId still gets success.
    textureIdByRequestId.remove(requestId)?.let { textureId ->
      sessionsByTextureId.remove(textureId)?.let { returnSession(it) }
    }
    result.success(null)
  }

  private fun handleCreate(call: MethodCall, result: Result) {
    if (!supportsAnimatedTextures()) {
      result.error("unsupported", "ImageDecoder animated textures require API 28+", null)
      return
    }
    val handler = renderHandler
    if (textureRegistry == null || handler == null) {
      result.error("decode_error", "plugin not attached to engine", null)
      return
    }

    val path = call.argument<String>("path")
    // Missing width or height become 0 and are passed on to the session as they are.
    val requestedWidth = call.argument<Int>("width") ?: 0
    val requestedHeight = call.argument<Int>("height") ?: 0
    val requestId = getIntArg(call, "requestId")
    val fit = FitMode.fromName(call.argument<String>("fit"))
    val alignX = getFloatArg(call, "alignX")
    val alignY = getFloatArg(call, "alignY")
    val dpr = getDpr(call)

    if (path.isNullOrEmpty()) {
      result.error("decode_error", "missing path", null)
      return
    }
    if (requestId == null) {
      result.error("decode_error", "missing requestId", null)
      return
    }

    // Exact key match: an idle session already built for this path, size, fit and alignment is
    // handed back at once, with no decode.
    pooledSessions.remove(PoolKey(path, requestedWidth, requestedHeight, fit, alignX, alignY))?.let { session ->
      sessionsByTextureId[session.surfaceId] = session
      textureIdByRequestId[requestId] = session.surfaceId
      session.setUnfocusedAsync(paused)
      session.resume()
      result.success(session.surfaceId)
      return
    }

    if (takePooledSession(path, requestedWidth, requestedHeight, fit, alignX, alignY, dpr, requestId, result)) return

    // Evict pooled before the capacity check so pool entries don't
    // permanently block new decodes.
    while (sessionsByTextureId.size + pendingByRequestId.size + pooledSessions.size >= MAX_ACTIVE && evictOldestPooled()) {
    }
    // Releases still pending count toward the cap.
    if (sessionsByTextureId.size + pendingByRequestId.size + pooledSessions.size + releaseQueue().pendingCount() >= MAX_ACTIVE) {
      result.error("capacity", "too many active sessions (max $MAX_ACTIVE, pending release ${releaseQueue().pendingCount()})", null)
      return
    }

    // The new session shares the render thread, the decode pool and the session registry with
    // every other session.
    val session = AnimatedTexture(mainHandler, handler, decodeExecutor, sessionTracker)
    val pending = PendingSession(session)
    // Registered before loading starts, so a cancel that arrives during the decode can find it.
    pendingByRequestId[requestId] = pending

    // Unfocused from the start when paused. createProducer applies the current paused flag again
    // when the surface producer is made, in case it has changed in the meantime.
    if (paused) session.setUnfocusedAsync(true)

    var settled = false
    session.load(
      path = path,
      width = requestedWidth,
      height = requestedHeight,
      fit = fit,
      alignX = alignX,
      alignY = alignY,
      maxScale = dpr,
      producerFactory = {
        session.setUnfocusedAsync(paused)
        textureRegistry?.createSurfaceProducer()
      },
      onReady = onNewSessionReady@{ error ->
        if (settled) return@onNewSessionReady
        settled = true
        pendingByRequestId.remove(requestId)
        // Unlike a rebound pooled session, a cancelled new session is disposed, not pooled.
        if (pending.cancelled) {
          session.disposeAndRelease()
          result.error("cancelled", "create cancelled (requestId $requestId)", null)
          return@onNewSessionReady
        }
        if (error == null) {
          sessionsByTextureId[session.surfaceId] = session
          textureIdByRequestId[requestId] = session.surfaceId
          result.success(session.surfaceId)
        } else {
          session.disposeAndRelease()
          result.error("decode_error", "failed to decode $path", error)
        }
      },
    )
  }

  private fun handlePause(call: MethodCall, result: Result) {
    val textureId = getTextureId(call)
    if (textureId == null) {
      result.error("decode_error", "missing textureId", null)
      return
    }
    // Pause and resume reach only live sessions; a still-loading one is reported as unknown.
    // setHiddenAsync acts on one texture, separately from the plugin-wide unfocused flag.
    val session = sessionsByTextureId[textureId]
    if (session == null) {
      result.error("decode_error", "unknown textureId $textureId", null)
      return
    }
    session.setHiddenAsync(true)
    result.success(null)
  }

  private fun handleResume(call: MethodCall, result: Result) {
    val textureId = getTextureId(call)
    if (textureId == null) {
      result.error("decode_error", "missing textureId", null)
      return
    }
    val session = sessionsByTextureId[textureId]
    if (session == null) {
      result.error("decode_error", "unknown textureId $textureId", null)
      return
    }
    session.setHiddenAsync(false)
    result.success(null)
  }

  private fun handleDispose(call: MethodCall, result: Result) {
    val textureId = getTextureId(call)
    if (textureId == null) {
      result.error("decode_error", "missing textureId", null)
      return
    }
    sessionsByTextureId.remove(textureId)?.let { returnSession(it) }
    // Drops every requestId still pointing at this texture, so a later cancel for that request
    // finds nothing and simply succeeds.
    textureIdByRequestId.entries.removeAll { it.value == textureId }
    result.success(null)
  }

  /**
   * The limits and executors live in the companion, so they are shared by every plugin instance.
   */
  private companion object {
    const val TAG = "AnimatedTexture"
    const val CHANNEL = "crushon/animated_texture"
    const val MAX_ACTIVE = 24
    const val MAX_POOLED = 6
    const val DECODE_POOL_SIZE = 2

    /**
     * Decodes run on at most two threads at a time; further decodes wait in the executor queue.
     */
    val decodeExecutor = Executors.newFixedThreadPool(DECODE_POOL_SIZE, threadFactory("animated-texture-decode"))
    // Header probes run on a single thread, in request order.
    val headerExecutor = Executors.newSingleThreadExecutor(threadFactory("animated-texture-header"))

    fun threadFactory(name: String) = ThreadFactory { runnable ->
      Thread({
        // Set inside the new thread, because setThreadPriority with no thread id applies to the
        // calling thread. The daemon flag keeps these threads from holding the process alive.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        runnable.run()
      }, name).apply { isDaemon = true }
    }
  }

  /**
   * Accepts any numeric type the channel delivers, such as Int or Long, and returns null when the
   * value is absent or not a number.
   */
  private fun getIntArg(call: MethodCall, key: String): Int? =
    (call.argument<Any>(key) as? Number)?.toInt()

  private data class PoolKey(
    val path: String,
    val width: Int,
    val height: Int,
    val fit: FitMode,
    val alignX: Float,
    val alignY: Float,
  )

  private fun getTextureId(call: MethodCall): Long? =
    (call.argument<Any>("textureId") as? Number)?.toLong()

  /**
   * Missing or non-finite values become 0, and other values are clamped to -1..1, so 1.7 becomes
   * 1.
   */
  private fun getFloatArg(call: MethodCall, key: String): Float = (
    (call.argument<Any>(key) as? Number)?.toFloat()
      ?.takeIf { it.isFinite() }
      ?.coerceIn(-1f, 1f)
      ?: 0f
  )

  /**
   * Missing or non-finite values become 1, and other values are clamped to 1..4, so 0.5 becomes 1
   * and 6 becomes 4.
   */
  private fun getDpr(call: MethodCall): Float = (
    (call.argument<Any>("dpr") as? Number)?.toFloat()
      ?.takeIf { it.isFinite() }
      ?.coerceIn(1f, 4f)
      ?: 1f
  )

  // Reads the image header dimensions without a full decode.
  private fun getImageSize(call: MethodCall, result: Result) {
    val path = call.argument<String>("path")
    if (path.isNullOrEmpty()) {
      result.error("decode_error", "missing path", null)
      return
    }
    headerExecutor.execute {
      var w = 0
      var h = 0
      try {
        val boundsOptions = BitmapFactory.Options().apply {
          // With inJustDecodeBounds, decodeFile reads only the header and allocates no pixels. An
          // unreadable file leaves the out sizes non-positive, which is reported as an error
          // below.
          inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(path, boundsOptions)
        w = boundsOptions.outWidth
        h = boundsOptions.outHeight
      } catch (t: Throwable) {
        Log.w(TAG, "imageSize failed for $path", t)
      }
      // The reply is posted back to the main thread rather than sent from the header thread.
      mainHandler.post {
        if (w > 0 && h > 0) {
          result.success(mapOf("width" to w, "height" to h))
        } else {
          result.error("decode_error", "failed to read image size: $path", null)
        }
      }
    }
  }
}
