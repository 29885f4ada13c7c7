/*
 * Decodes an animated image file off the main thread and paints its frames onto a Flutter
 * SurfaceProducer. A request runs load or rebind, then decode on decodeExecutor, then
 * attachDecoded on mainHandler, then applyDrawable on renderHandler. Each stage rechecks disposed
 * and the request's cancelled flag, and when either is set it releases the decoded drawable and
 * reports cancelReason to onReady. Playback flags live on the render thread, where updatePlayback
 * starts or stops the drawable as canPlay() changes, while teardown pairs the release queue's
 * scheduled and finished counts and removes this texture from shutdownState's disposing set.
 */
package animatedtexture

import android.graphics.ImageDecoder
import android.graphics.PorterDuff
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import io.flutter.view.TextureRegistry
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.math.roundToInt

/**
 * 单张动画图片的完整生命周期持有者：把解码出的 drawable 画到 Flutter `TextureRegistry.SurfaceProducer` 上。
 *
 *  - 构造：[mainHandler]（producer release 与 onReady 回调在这里跑）+ [renderHandler]
 *    （drawable attach、绘制与播放状态切换在这里跑）+ [decodeExecutor]（解码后台线程）。
 *  - [attachProducer]：把 SurfaceProducer 交过来。
 *  - [load]：解码新 source，解码完成后在主线程上创建 SurfaceProducer。
 *  - [rebind]：重新解码并绑到已有 SurfaceProducer 上。
 *  - [cancelPendingDecode] / [markPooled] / [resume] / [setHiddenAsync] / [setUnfocusedAsync]
 *    / [dispose] / [disposeAndRelease]：生命周期钩子。
 *
 * 线程动线：
 *  1. load/rebind 把解码提交到 decodeExecutor；
 *  2. 解码线程调用 ImageDecoder，算目标 size，把结果 post 到 mainHandler；
 *  3. mainHandler 上 attach producer，再 post 到 renderHandler；
 *  4. renderHandler 上 attach drawable、绘制首帧，再把结果 post 回 mainHandler 交给 onReady。
 */
internal class AnimatedTexture(
    private val mainHandler: Handler,
    private val renderHandler: Handler,
    private val decodeExecutor: Executor,
    private val shutdownState: PlaybackRegistry,
) {

    // region Fields

    @Volatile private var producer: TextureRegistry.SurfaceProducer? = null

    // releaseProducerLater 先把 producer 摘到 retiredProducer，mainHandler.postDelayed 延迟 100ms 再 release。
    private var retiredProducer: TextureRegistry.SurfaceProducer? = null
    /**
     * Holds the delayed release Runnable so releaseAll can remove it from mainHandler; it is
     * non-null exactly while a release is scheduled and has not yet run.
     */
    private var pendingRelease: Runnable? = null

    /**
     * Set from producer.id() in attachProducer; stays -1 until a producer has been attached.
     */
    var surfaceId: Long = -1L
        private set
    @Volatile var path: String? = null
        private set
    @Volatile var fit: FitMode = FitMode.COVER
        private set
    /**
     * alignX and alignY choose the alignment in drawFrame: 0 centers the image, -1 pins its left
     * or top edge, 1 its right or bottom edge.
     */
    @Volatile var alignX: Float = 0f
        private set
    @Volatile var alignY: Float = 0f
        private set

    /**
     * Written and read only on the render thread (applyDrawable, clearCurrent), which is why the
     * callbacks compare against it only after reaching renderHandler.
     */
    private var drawable: Drawable? = null

    /**
     * Only the latest request is kept; replacing it does not set cancelled on the earlier one
     * (only cancelPendingDecode does), and applyRequest clears it once a request is applied.
     */
    @Volatile private var pendingRequest: DecodeRequest? = null

    // 播放状态：
    //  - disposed：dispose() 写，各线程读
    //  - hidden / unfocused / stopped / finished：在 renderHandler 上读写
    //  - stopDepth：每次 AnimatedImageDrawable.stop() 前 +1，由此触发的 onAnimationEnd 据此抵消，不记为播完
    //  - ready：producerCallback 与 attachProducer 写，renderHandler 读
    @Volatile private var disposed = false
    @Volatile private var ready = false

    private var hidden = false
    private var unfocused = false
    private var stopped = false
    /**
     * Once set by a natural animation end, updatePlayback no longer calls start(), so the last
     * frame stays until applyRequest resets it for a new source.
     */
    private var finished = false
    private var stopDepth = 0

    // 供 renderFrame() 用来定位 / 缩放。
    @Volatile var surfaceWidth: Int = 0
        private set
    @Volatile var surfaceHeight: Int = 0
        private set
    /**
     * Decoded size the drawable is bounded to; applyRequest falls back to the surface size when
     * the decoder produced no target size.
     */
    @Volatile private var drawWidth: Int = 0
    @Volatile private var drawHeight: Int = 0
    @Volatile private var fileLength: Long = 0L
    /**
     * Written by markPooled; 0 means it was never called, which elapsed() maps to 0.
     */
    private var pooledAt: Long = 0L

    // AnimatedImageDrawable 的回调：
    //  - animationCallback：动画播完（或被 stop）时触发
    //  - drawableCallback：drawable 请求 invalidate / 调度下一帧，统一落到 renderHandler
    //  - producerCallback：SurfaceProducer 的 surface 状态变更，转换为 ready 标志位
    private val animationCallback: Animatable2.AnimationCallback = object : Animatable2.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable) {
            if (disposed) return
            // Handled inline on the render looper and posted there otherwise, so stopDepth and
            // finished are only touched on that thread.
            if (Looper.myLooper() === renderHandler.looper) {
                onAnimationEnded(drawable)
            } else {
                renderHandler.post { onAnimationEnded(drawable) }
            }
        }
    }

    private val drawableCallback: Drawable.Callback = object : Drawable.Callback {
        override fun invalidateDrawable(who: Drawable) {
            if (Looper.myLooper() === renderHandler.looper) {
                // Invalidations from a drawable that has since been replaced or cleared are
                // dropped instead of painting.
                if (who !== drawable) return
                renderFrame()
            } else {
                renderHandler.post {
                    if (who === drawable) renderFrame()
                }
            }
        }

        // Runnables are posted with the drawable as token, which lets clearCurrent drop all of an
        // old drawable's pending frames with one removeCallbacksAndMessages call.
        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
            // 已在 renderHandler 线程上时，丢弃不再是当前 drawable 的调度。
            if (Looper.myLooper() !== renderHandler.looper || who === drawable) {
                renderHandler.postAtTime(what, who, `when`)
            }
        }

        // Removes only the runnable posted under this drawable's token, leaving other drawables'
        // frames in place.
        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
            renderHandler.removeCallbacks(what, who)
        }
    }

    private val producerCallback: TextureRegistry.SurfaceProducer.Callback =
        object : TextureRegistry.SurfaceProducer.Callback {
            // surface 不可用：ready 置 false 并停下播放。
            override fun e() {
                ready = false
                renderHandler.post { updatePlayback() }
            }

            // surface 可用：ready 置 true，重画一帧并恢复播放判定。
            override fun j() {
                // The disposed guard keeps ready false after teardown even if the surface becomes
                // available again.
                if (disposed) return
                ready = true
                renderHandler.post {
                    if (!disposed) {
                        renderFrame()
                        updatePlayback()
                    }
                }
            }
        }

    /**
     * Carries one decode's inputs plus what the decode thread learns (target size, file length),
     * so every stage can release the drawable with the right memory estimate before applyRequest
     * copies these into the texture.
     */
    class DecodeRequest(
        val path: String,
        val fit: FitMode,
        val alignX: Float,
        val alignY: Float,
    ) {
        @Volatile var targetWidth: Int = 0
        @Volatile var targetHeight: Int = 0
        @Volatile var fileLength: Long = 0L

        /**
         * Set from any thread by cancelPendingDecode; checked at each pipeline stage and inside
         * the header callback.
         */
        @Volatile var cancelled: Boolean = false
    }

    // endregion

    // region dispose()

    /**
     * 标 disposed + 登记到 shutdownState + 摘掉 producer 回调，再到 renderHandler 上清掉当前 drawable。
     * producer 本身不在这里 release。
     */
    fun dispose() {
        // Repeated calls return early, so a texture is added to the disposing set and torn down
        // once; disposeAndRelease shares the same guard.
        if (disposed) return
        disposed = true
        // The entry stays in the disposing set until releaseProducerLater or releaseAll removes
        // it.
        shutdownState.disposingTextures().add(this)
        ready = false

        // Detaching the producer callback first means a surface change can no longer reach e() or
        // j() on this texture.
        detachCallback()
        renderHandler.post { teardownDrawable(false) }
    }

    /**
     * 与 [dispose] 相同，但 renderHandler 上清掉 drawable 后还会清空 surface，
     * 再回到主线程延迟 release producer；renderHandler 已不可用时就地完成。
     */
    fun disposeAndRelease() {
        if (disposed) return
        disposed = true
        shutdownState.disposingTextures().add(this)
        ready = false

        detachCallback()
        // Handler.post returns false when the render looper is exiting; teardown then happens on
        // the calling thread and without the blank-frame flush.
        val posted = renderHandler.post {
            teardownDrawable(true)
            // Release is posted back to mainHandler so the delay and the retiredProducer
            // bookkeeping run on the main thread, after the blank frame has been pushed.
            mainHandler.post { releaseProducerLater() }
        }
        if (!posted) {
            Log.w(TAG, "render thread gone, tearing down inline")
            teardownDrawable(false)
            releaseProducerLater()
        }
    }

    // endregion

    // region 生命周期驱动接口

    fun attachProducer(newProducer: TextureRegistry.SurfaceProducer) {
        // Reached on the main thread from attachDecoded; the surface size comes from load, so
        // setSize receives 0x0 if load never stored one.
        producer = newProducer
        surfaceId = newProducer.id()
        newProducer.setSize(surfaceWidth, surfaceHeight)
        newProducer.setCallback(producerCallback)
        // Marks the surface usable right away instead of waiting for the producer callback, so the
        // first renderFrame in applyDrawable can draw.
        ready = true
    }

    fun cancelPendingDecode() {
        // Only affects the current pendingRequest; once applyRequest has cleared it, this is a
        // no-op.
        pendingRequest?.cancelled = true
    }

    fun markPooled() {
        // 记下停下的时刻供 elapsed() 使用，再到 renderHandler 上标 stopped 并停播。
        pooledAt = SystemClock.uptimeMillis()
        // Runs only when not already stopped; it also clears hidden, so a later resume only has to
        // lift stopped.
        renderHandler.post {
            if (!disposed && !stopped) {
                stopped = true
                hidden = false
                updatePlayback()
            }
        }
    }

    fun resume() {
        // 负责"停止 → 恢复"。renderFrame() 先跑一次保证恢复后画面立即可见，
        // updatePlayback() 再把判定权交给 canPlay()。
        renderHandler.post {
            if (!disposed && stopped) {
                stopped = false
                renderFrame()
                updatePlayback()
            }
        }
    }

    fun setHiddenAsync(value: Boolean) {
        renderHandler.post {
            // Equal values are skipped so a repeated flag triggers no extra updatePlayback.
            if (!disposed && hidden != value) {
                hidden = value
                updatePlayback()
            }
        }
    }

    fun setUnfocusedAsync(value: Boolean) {
        renderHandler.post {
            if (!disposed && unfocused != value) {
                unfocused = value
                updatePlayback()
            }
        }
    }

    // endregion

    // region Load / Rebind 入口

    /**
     * 提交解码请求，把 work 扔给 [decodeExecutor]，本方法本身零阻塞。
     * [onReady] 成功时收到 null，失败时收到原因。
     */
    fun load(
        path: String,
        width: Int,
        height: Int,
        fit: FitMode,
        alignX: Float,
        alignY: Float,
        maxScale: Float,
        producerFactory: () -> TextureRegistry.SurfaceProducer?,
        onReady: (String?) -> Unit,
    ) {
        // Size is validated before surfaceWidth and surfaceHeight are stored, so a rejected size
        // leaves the previous one, while a missing file is reported after the new size has been
        // stored.
        if (width <= 0 || height <= 0) {
            onReady("invalid surface size ${width}x${height}")
            return
        }
        surfaceWidth = width; surfaceHeight = height
        val file = File(path)
        if (!file.isFile) {
            onReady("file not found: $path")
            return
        }
        val request =
            DecodeRequest(path, fit, alignX, alignY)
        // The new request replaces pendingRequest before submission so cancelPendingDecode reaches
        // it even while it is still queued.
        pendingRequest = request
        // Passing a producer factory and no beforeSwap makes attachDecoded create and attach a new
        // SurfaceProducer.
        decodeExecutor.execute { decode(request, file, width, height, maxScale, producerFactory, null, onReady) }
    }

    /**
     * 重新解码并切到新 source，复用已有 SurfaceProducer。[beforeSwap] 在主线程执行后再
     * 真正走 attach。
     */
    fun rebind(
        newPath: String,
        newFit: FitMode,
        newAlignX: Float,
        newAlignY: Float,
        maxScale: Float,
        beforeSwap: () -> Unit,
        onReady: (String?) -> Unit,
    ) {
        if (disposed) {
            onReady("disposed")
            return
        }
        // Rebind reuses the attached producer's surface and the stored surface size, so it cannot
        // run without one.
        if (producer == null) {
            onReady("no producer to rebind")
            return
        }
        // The target box is the current surface size; rebind cannot change it.
        val width = surfaceWidth; val height = surfaceHeight
        if (width <= 0 || height <= 0) {
            onReady("invalid surface size ${width}x${height}")
            return
        }
        val file = File(newPath)
        if (!file.isFile) {
            onReady("file not found: $newPath")
            return
        }
        val request =
            DecodeRequest(newPath, newFit, newAlignX, newAlignY)
        pendingRequest = request
        // Passing no factory makes attachDecoded run beforeSwap on the main thread and keep the
        // existing producer.
        decodeExecutor.execute { decode(request, file, width, height, maxScale, null, beforeSwap, onReady) }
    }

    // endregion

    // region Producer 清理助手

    /**
     * 把 producer 摘下来，延迟 100ms 再 release。
     */
    fun releaseProducerLater() {
        // Both callers in this class reach it on mainHandler, or inline from disposeAndRelease
        // when the render thread is gone.
        val current = producer
        if (current == null) {
            // 没有 producer 要 release：直接从 disposing 集合移除
            shutdownState.disposingTextures().remove(this)
            return
        }
        // Clearing producer first makes drawFrame and flushEmptyFrame see no producer, so nothing
        // draws into the surface being retired.
        producer = null
        retiredProducer = current
        // Each onReleaseScheduled is matched by exactly one onReleaseFinished, either in the
        // runnable below or in releaseAll when it cancels that runnable.
        releaseQueue().onReleaseScheduled()

        val runnable = Runnable {
            pendingRelease = null
            retiredProducer = null
            releaseQueue().onReleaseFinished()
            shutdownState.disposingTextures().remove(this@AnimatedTexture)
            releaseProducer(current)
        }
        pendingRelease = runnable
        // Example: a release scheduled at time t runs at about t+100ms unless releaseAll runs
        // first and releases the producer immediately.
        mainHandler.postDelayed(runnable, 100L)
    }

    /**
     * 取消延迟 release + 按优先级挑 producer 直接 release（delayed runnable 已取消，不会二次 release）。
     */
    fun releaseAll() {
        shutdownState.disposingTextures().remove(this)
        pendingRelease?.let {
            mainHandler.removeCallbacks(it)
            pendingRelease = null
            releaseQueue().onReleaseFinished()
        }
        // The retired producer wins because producer was already nulled when it was retired; with
        // neither present the method returns after the bookkeeping above.
        val target = retiredProducer ?: producer ?: return
        retiredProducer = null
        producer = null
        releaseProducer(target)
    }

    /**
     * Exceptions are logged and swallowed so teardown continues.
     */
    private fun releaseProducer(target: TextureRegistry.SurfaceProducer) {
        try {
            target.release()
        } catch (e: Throwable) {
            Log.w(TAG, "producer.release failed", e)
        }
    }

    private fun detachCallback() {
        val current = producer ?: return
        try {
            current.setCallback(null)
        } catch (e: Throwable) {
            Log.w(TAG, "setCallback(null) failed", e)
        }
    }

    // endregion

    // region 解码内部

    /**
     * 被 load/rebind 提交进 decodeExecutor：解码 drawable，并把结果交回 mainHandler。
     */
    private fun decode(
        req: DecodeRequest,
        file: File,
        targetWidth: Int,
        targetHeight: Int,
        maxScale: Float,
        producerFactory: (() -> TextureRegistry.SurfaceProducer?)?,
        beforeSwap: (() -> Unit)?,
        onReady: (String?) -> Unit,
    ) {
        // File length is stored on the request before any cancel check, so every later release
        // estimates memory with it.
        req.fileLength = file.length()
        // Checked before opening the file so a cancelled or disposed texture does no decode work.
        if (disposed || req.cancelled) {
            mainHandler.post { onReady(cancelReason(req)) }
            return
        }

        val drawable: Drawable
        try {
            val source = ImageDecoder.createSource(file)
            // The header listener runs before pixel decoding; throwing there aborts
            // decodeDrawable, and the catch below reports the exception message to onReady.
            drawable = ImageDecoder.decodeDrawable(source) { decoder, info, _ ->
                if (disposed || req.cancelled) throw CancellationException("cancelled at header decode")
                val srcWidth = info.size.width; val srcHeight = info.size.height
                if (srcWidth > 0 && srcHeight > 0) {
                    val size =
                        fitSize(srcWidth, srcHeight, targetWidth, targetHeight, req.fit, maxScale)
                    req.targetWidth = size.first; req.targetHeight = size.second
                    decoder.setTargetSize(size.first, size.second)
                } else {
                    // header 解出 0×0：没有像素尺寸就没法按 FitMode 缩放，退化到目标尺寸。
                    req.targetWidth = targetWidth
                    req.targetHeight = targetHeight
                }
            }
        } catch (e: Throwable) {
            // Any decoder failure, including the cancellation thrown above, ends here with only a
            // message, since no drawable exists to release.
            mainHandler.post { onReady(e.message ?: e.javaClass.simpleName) }
            return
        }

        // Rechecked because cancel or dispose may have happened while pixels were decoding; the
        // finished drawable is released here.
        if (disposed || req.cancelled) {
            releaseDrawableFor(drawable, req)
            mainHandler.post { onReady(cancelReason(req)) }
            return
        }

        mainHandler.post { attachDecoded(req, drawable, producerFactory, beforeSwap, onReady) }
    }

    /**
     * 主线程：解码完成后接上 producer，再交给 renderHandler。
     *
     * producerFactory != null 代表 load() 需要新建 SurfaceProducer，
     * beforeSwap != null 代表 rebind() 在已有 producer 上原地换底，没有新 producer。
     */
    private fun attachDecoded(
        req: DecodeRequest, drawable: Drawable?,
        producerFactory: (() -> TextureRegistry.SurfaceProducer?)?, beforeSwap: (() -> Unit)?,
        onReady: (String?) -> Unit,
    ) {
        // Checked again on the main thread before any producer is created, so a cancelled request
        // never allocates a surface.
        if (disposed || req.cancelled) {
            releaseDrawableFor(drawable, req)
            onReady(cancelReason(req))
            return
        }
        if (drawable == null) {
            onReady("decoder returned null drawable")
            return
        }

        // load passes a factory and rebind passes beforeSwap; the factory branch wins if both were
        // set.
        if (producerFactory != null) {
            // 新 SurfaceProducer：工厂返回 null 或抛出时走失败路径释放 drawable。
            val newProducer = try {
                producerFactory()
            } catch (e: Throwable) {
                Log.w(TAG, "createSurfaceProducer failed", e)
                null
            }
            if (newProducer == null) {
                // Released with the request's estimate because this drawable never became the
                // current one.
                releaseDrawableFor(drawable, req)
                onReady("failed to create surface producer")
                return
            }
            attachProducer(newProducer)
        } else if (beforeSwap != null) {
            // 同步执行，在 post 到 renderHandler 之前完成。
            beforeSwap()
        }

        // Posted after attach so the render thread sees the producer and ready=true before drawing
        // the first frame.
        renderHandler.post { applyDrawable(req, drawable, onReady) }
    }

    // endregion

    // region renderHandler 处理

    // 在 renderHandler 上调用：onReady 报成功时首帧已经画到 surface 上。
    private fun applyDrawable(req: DecodeRequest, drawable: Drawable, onReady: (String?) -> Unit) {
        // Final check on the render thread; when it fails, the previous drawable stays on screen
        // untouched.
        if (disposed || req.cancelled) {
            // 窗口期内 dispose / load 又来了一个请求
            releaseDrawableFor(drawable, req)
            mainHandler.post { onReady(cancelReason(req)) }
            return
        }
        // The old drawable is stopped and released before the new request's values are copied,
        // because releaseDrawable estimates with the current drawWidth, drawHeight and fileLength.
        clearCurrent()
        applyRequest(req)
        this.drawable = drawable
        drawable.setBounds(0, 0, drawWidth, drawHeight)
        // Static drawables get no callbacks and are painted only by the renderFrame below and
        // later explicit redraws.
        if (drawable is AnimatedImageDrawable) {
            drawable.setCallback(drawableCallback)
            drawable.registerAnimationCallback(animationCallback)
        }
        // A false result is reported to onReady as an error, but the drawable stays installed and
        // playback is still evaluated.
        val firstFrameOk = renderFrame()
        updatePlayback()

        // 回到主线程把 onReady 报上去。
        mainHandler.post { onReady(if (firstFrameOk) null else "surface unavailable for first frame") }
    }

    // endregion

    // region renderHandler 内部帮助方法

    /** 距上次 [markPooled] 的毫秒数，从未调用过时为 0。 */
    fun elapsed(): Long =
        if (pooledAt == 0L) 0L else SystemClock.uptimeMillis() - pooledAt

    /**
     * All five conditions must hold; for example, a hidden texture on a ready surface stays
     * stopped until setHiddenAsync(false).
     */
    private fun canPlay(): Boolean =
        !disposed && !stopped && ready && !hidden && !unfocused

    private fun updatePlayback() {
        // Non-animated drawables and an empty slot are left alone.
        val d = drawable as? AnimatedImageDrawable ?: return
        val play = canPlay()
        when {
            // A finished drawable is not started again until a new source resets finished.
            play && !d.isRunning -> {
                if (!finished) {
                    d.start()
                }
            }

            !play && d.isRunning -> stopDrawable(d)
        }
    }

    private fun stopDrawable(d: AnimatedImageDrawable) {
        if (d.isRunning) {
            // Incremented before stop() so the onAnimationEnd that follows is counted against it
            // instead of marking the animation finished; rolled back if stop() throws.
            stopDepth++
            try {
                d.stop()
            } catch (e: Throwable) {
                stopDepth--
                Log.w(TAG, "stop failed", e)
            }
        }
    }

    // 清掉当前 drawable；flushSurface 为 true 时再往 surface 推一帧空白。
    private fun teardownDrawable(flushSurface: Boolean) {
        // With no drawable nothing is flushed either, so the surface keeps whatever it last
        // showed.
        if (drawable != null) {
            clearCurrent()
            if (flushSurface) {
                flushWithScope()
            }
        }
    }

    private fun clearCurrent() {
        val current = drawable ?: return
        drawable = null
        // Drops every frame runnable that scheduleDrawable posted with this drawable as token.
        renderHandler.removeCallbacksAndMessages(current)
        if (current is AnimatedImageDrawable) {
            // The callback is detached before stopping so the stop cannot route back into
            // invalidateDrawable.
            current.setCallback(null)
            stopDrawable(current)
        }
        releaseDrawable(current)
    }

    private fun releaseDrawable(d: Drawable) {
        releaseResources(d, drawWidth, drawHeight, fileLength)
    }

    private fun releaseDrawableFor(d: Drawable?, req: DecodeRequest) {
        releaseResources(d, req.targetWidth, req.targetHeight, req.fileLength)
    }

    /**
     * Memory accounting is released even when close() fails or the drawable is not AutoCloseable.
     */
    private fun releaseResources(d: Drawable?, width: Int, height: Int, length: Long) {
        if (d == null) return
        if (d is AutoCloseable) {
            try {
                d.close()
            } catch (e: Throwable) {
                Log.w(
                    TAG,
                    "close drawable failed",
                    e
                )
            }
        }
        TextureGc.onPendingBytes(estimateBytes(width, height, length))
    }

    // 尺寸无效时退回 surface 尺寸，两者都无效时只计文件大小。
    private fun estimateBytes(width: Int, height: Int, length: Long): Long {
        val w: Int; val h: Int
        if (width > 0 && height > 0) {
            w = width; h = height
        } else {
            w = surfaceWidth; h = surfaceHeight
        }
        return if (w > 0 && h > 0) {
            // Example: a 100x50 decode of a 2000-byte file gives 4*100*50 = 20000, times 3 =
            // 60000, plus 2000 = 62000; with 0x0 and no surface size only 2000 is returned.
            4L * w * h * 3 + length
        } else length
    }

    private fun applyRequest(req: DecodeRequest) {
        // Called only from applyDrawable on the render thread, right after clearCurrent has
        // released the old drawable with the old values.
        path = req.path; fit = req.fit; alignX = req.alignX; alignY = req.alignY; fileLength = req.fileLength
        drawWidth = if (req.targetWidth > 0) req.targetWidth else surfaceWidth
        drawHeight = if (req.targetHeight > 0) req.targetHeight else surfaceHeight
        // A new source starts with no pending stops and not finished, so updatePlayback may start
        // it.
        stopDepth = 0
        finished = false
        pendingRequest = null
    }

    private fun releaseQueue() = shutdownState.releaseQueue()

    /**
     * 把 shutdownState 的当前 texture 临时切成自己，画一帧后再切回。
     */
    private fun renderFrame(): Boolean {
        // prev is restored in finally so a nested call or a throwing draw leaves shutdownState's
        // current texture as it was.
        val prev = shutdownState.currentTexture()
        shutdownState.setCurrentTexture(this)
        try {
            return drawFrame()
        } finally {
            shutdownState.setCurrentTexture(prev)
        }
    }

    /** 与 [renderFrame] 相同的切换方式，往 surface 推一帧空白。 */
    fun flushWithScope() {
        val prev = shutdownState.currentTexture()
        shutdownState.setCurrentTexture(this)
        try {
            flushEmptyFrame()
        } finally {
            shutdownState.setCurrentTexture(prev)
        }
    }

    private fun drawFrame(): Boolean {
        // Each missing precondition returns false without touching the surface; applyDrawable
        // turns false into the first-frame error.
        if (disposed || !ready) return false
        val currentDrawable = drawable ?: return false
        val currentProducer = producer ?: return false
        val surface = try {
            currentProducer.getSurface()
        } catch (e: Throwable) {
            Log.w(TAG, "getSurface failed", e); null
        }
        if (surface == null || !surface.isValid) return false
        val canvas = try {
            surface.lockCanvas(null)!!
        } catch (e: Throwable) {
            Log.w(TAG, "lockCanvas failed", e); return false
        }
        try {
            // The whole surface is cleared first so a smaller or offset image does not leave
            // pixels from earlier frames.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            // Example: surface 100 wide and drawWidth 200 with alignX 0 gives fx = -100*1/2 = -50,
            // centering the overflow; alignX -1 gives 0 and alignX 1 gives -100.
            val fx = (surfaceWidth - drawWidth) * (alignX + 1) / 2f
            val fy = (surfaceHeight - drawHeight) * (alignY + 1) / 2f
            canvas.translate(fx, fy)
            currentDrawable.setBounds(0, 0, drawWidth, drawHeight)
            currentDrawable.draw(canvas)
        } catch (e: Throwable) {
            Log.w(TAG, "draw failed", e)
        } finally {
            try {
                surface.unlockCanvasAndPost(canvas)
            } catch (e: Throwable) {
                // Returning from finally overrides the true below, so a failed post reports false.
                Log.w(TAG, "unlockCanvasAndPost failed", e); return false
            }
        }
        return true
    }

    /** 只锁一次 canvas + drawColor(CLEAR) + unlock。 */
    private fun flushEmptyFrame() {
        // Skipped during shutdown; otherwise any failure, including lockCanvas, is only logged.
        if (shutdownState.isShuttingDown()) return
        val currentProducer = producer ?: return
        try {
            val surface = currentProducer.getSurface()
            if (surface != null && surface.isValid) {
                val canvas = surface.lockCanvas(null)
                try {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                } finally {
                    try {
                        surface.unlockCanvasAndPost(canvas)
                    } catch (e: Throwable) {
                        Log.w(TAG, "flush empty frame unlock failed", e)
                    }
                }
                Log.i(TAG, "flush empty frame ${surfaceWidth}x${surfaceHeight} to drop hwui drawable ref")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "flush empty frame failed", e)
        }
    }

    // onAnimationEnd：由 stop() 引起的回调按 stopDepth 抵消，否则记为已播完。
    private fun onAnimationEnded(ended: Drawable) {
        // Events from a replaced drawable are ignored, so an old drawable's end cannot mark the
        // new one finished.
        if (disposed) return
        if (ended !== drawable) return
        // Example: two stopDrawable calls raise stopDepth to 2; the next two onAnimationEnd calls
        // bring it back to 0, and only a third, natural end sets finished.
        if (stopDepth > 0) {
            stopDepth--
            return
        }
        finished = true
    }

    /**
     * 回调文案：对象已 dispose 时报 "disposed"，否则报 "cancelled"。
     */
    fun cancelReason(req: DecodeRequest): String =
        if (disposed) "disposed" else "cancelled"

    // endregion

    companion object {
        private const val TAG = "AnimatedTexture"

        /** 按 [fit] 把源尺寸缩放到目标框，返回解码目标宽高（各至少为 1）。 */
        fun fitSize(
            srcWidth: Int,
            srcHeight: Int,
            targetWidth: Int,
            targetHeight: Int,
            fit: FitMode,
            maxScale: Float,
        ): Pair<Int, Int> {
            // FILL ignores the source aspect ratio and decodes straight to the target box, clamped
            // to at least 1.
            if (fit == FitMode.FILL) {
                return maxOf(1, targetWidth) to maxOf(1, targetHeight)
            }
            val width = srcWidth.toFloat()
            val scaleW = targetWidth / width
            val height = srcHeight.toFloat()
            val scaleH = targetHeight / height
            // Example: source 200x100 into 100x100 gives scaleW 0.5 and scaleH 1; COVER picks 1
            // (200x100), CONTAIN picks 0.5 (100x50).
            val scale = when (fit) {
                FitMode.COVER -> maxOf(scaleW, scaleH)
                FitMode.CONTAIN -> minOf(scaleW, scaleH)
                FitMode.FIT_WIDTH -> scaleW
                FitMode.FIT_HEIGHT -> scaleH
                // CONTAIN capped at maxScale, which is raised to at least 1; source 200x100 into
                // 400x400 with maxScale 1.5 gives min(1.5, 2) = 1.5, so 300x150.
                FitMode.SCALE_DOWN -> minOf(maxOf(1f, maxScale), minOf(scaleW, scaleH))
                FitMode.FILL -> 1f
            }
            // roundToInt followed by maxOf(1) keeps a tiny scale from producing a zero-sized
            // target.
            return maxOf(1, (width * scale).roundToInt()) to maxOf(1, (height * scale).roundToInt())
        }
    }

}
