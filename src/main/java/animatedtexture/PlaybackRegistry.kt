/*
 * State shared by all sessions of one AnimatedTexturePlugin: the textures disposed and not yet
 * released, the texture whose frame the render thread is drawing, the count of delayed producer
 * releases, and the shutdown flag. Safe across threads.
 */
package animatedtexture

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal class PlaybackRegistry {
    private val disposing: MutableSet<AnimatedTexture> = ConcurrentHashMap.newKeySet()
    private val current = AtomicReference<AnimatedTexture?>(null)
    private val shuttingDown = AtomicBoolean(false)
    private val releases = ReleaseCounter()

    /** Scheduled and finished delayed producer releases. */
    class ReleaseCounter {
        private val pending = AtomicInteger(0)

        fun onReleaseScheduled() {
            pending.incrementAndGet()
        }

        fun onReleaseFinished() {
            pending.decrementAndGet()
        }

        fun pendingCount(): Int = pending.get()
    }

    /** The textures disposed and not yet released. */
    fun disposingTextures(): MutableSet<AnimatedTexture> = disposing

    fun currentTexture(): AnimatedTexture? = current.get()

    fun setCurrentTexture(texture: AnimatedTexture?) {
        current.set(texture)
    }

    /** Hands over the texture being drawn now and clears it. */
    fun takeInFlight(): AnimatedTexture? = current.getAndSet(null)

    fun releaseQueue(): ReleaseCounter = releases

    fun isShuttingDown(): Boolean = shuttingDown.get()

    /** Marks the shutdown; with [waitForRenderIdle] it waits briefly for a frame in flight. */
    fun shutdown(waitForRenderIdle: Boolean) {
        shuttingDown.set(true)
        if (!waitForRenderIdle) return
        val deadline = System.nanoTime() + RENDER_IDLE_WAIT_NANOS
        while (current.get() != null && System.nanoTime() - deadline < 0) {
            Thread.sleep(1)
        }
    }

    private companion object {
        const val RENDER_IDLE_WAIT_NANOS = 100_000_000L
    }
}
