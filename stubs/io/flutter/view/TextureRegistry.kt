/*
 * Stand-in for the Flutter engine's texture registry (io.flutter). A SurfaceProducer hands out a
 * real Surface of the set size (an ImageReader's, which can be locked, drawn on and posted) and
 * frees it on release. No frames are composited; live() tells the host side which producers are
 * not yet released.
 */
package io.flutter.view

import android.graphics.PixelFormat
import android.media.ImageReader
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class TextureRegistry {
    private val nextId = AtomicLong(0)
    private val producers = ConcurrentHashMap<Long, SurfaceProducer>()

    fun createSurfaceProducer(): SurfaceProducer {
        val producer = ImageReaderProducer(nextId.incrementAndGet())
        producers[producer.id()] = producer
        return producer
    }

    fun live(): Collection<SurfaceProducer> = producers.values.toList()

    interface SurfaceProducer {
        fun id(): Long

        fun setSize(width: Int, height: Int)

        fun setCallback(callback: Callback?)

        fun getSurface(): Surface?

        fun release()

        interface Callback {
            /** The surface went away. */
            fun e()

            /** The surface is available again. */
            fun j()
        }
    }

    private inner class ImageReaderProducer(private val id: Long) : SurfaceProducer {
        private var width = 0
        private var height = 0
        private var reader: ImageReader? = null

        override fun id(): Long = id

        @Synchronized
        override fun setSize(width: Int, height: Int) {
            if (width == this.width && height == this.height) return
            this.width = width
            this.height = height
            reader?.close()
            reader = null
        }

        // No surface is ever lost here, so the callback is never called and need not be kept.
        override fun setCallback(callback: SurfaceProducer.Callback?) {}

        @Synchronized
        override fun getSurface(): Surface? {
            if (width <= 0 || height <= 0 || !producers.containsKey(id)) return null
            val current = reader ?: ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).also { reader = it }
            return current.surface
        }

        @Synchronized
        override fun release() {
            producers.remove(id)
            reader?.close()
            reader = null
        }
    }
}
