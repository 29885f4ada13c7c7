/*
 * Adds up the byte counts of deferred texture releases. Once 128 MB have built up, it asks the
 * runtime for one garbage collection on a low-priority daemon thread, and does so at most once
 * every 30 seconds. Callers on any thread report through onPendingBytes, and atomic counters keep
 * the checks lock-free.
 */
package animatedtexture

import android.os.SystemClock
import android.util.Log
import app.render.AnimTextureGate
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

object TextureGc {
  private const val TAG = "AnimatedTexture"
  // Once enough deferred-release bytes have piled up, request one manual GC,
  // at most once per interval.
  private const val PENDING_GC_BYTES = 128L * 1024L * 1024L
  private const val GC_MIN_INTERVAL_MS = 30_000L
  private val pendingBytes = AtomicLong(0)
  private val lastGcMillis = AtomicLong(0L)
  private val gcExecutor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "AnimatedTextureGc").apply {
      isDaemon = true
      priority = Thread.MIN_PRIORITY
    }
  }

  fun onPendingBytes(bytes: Long) {
    if (bytes <= 0L || !AnimTextureGate.getGcEnabled()) return
    val pending = pendingBytes.addAndGet(bytes)
    if (pending < PENDING_GC_BYTES) return
    val now = SystemClock.uptimeMillis()
    val last = lastGcMillis.get()
    if (last != 0L && now - last < GC_MIN_INTERVAL_MS) return
    // Only one of several racing callers wins this swap; the others return and leave their bytes
    // counted.
    if (!lastGcMillis.compareAndSet(last, now)) return
    // Reset the counter and run the GC off the calling thread.
    pendingBytes.addAndGet(-pending)
    gcExecutor.execute {
      Log.i(TAG, "reclaim gc: pending=${pending / (1024 * 1024)}MB")
      System.gc()
    }
  }
}
