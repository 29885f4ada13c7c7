/*
 * Drives the animated-texture method channel through AppHost the way the Dart side would, on an
 * activity launched with a stored renderer and a Remote Config file that lists a matching GPU
 * under anim_texture_gpus. Each test sends calls and checks either the success value or the error
 * text built from code, message and details. It then counts the producers still live in the
 * engine's texture registry, which shows whether a session was pooled, reused or released. Between
 * them the tests cover the support gate, image-size reads, create, pool reuse, pause and resume,
 * cancel, activity pause, memory trims and engine detach.
 */
package animatedtexture

import android.content.ComponentCallbacks2
import android.os.Looper
import com.ai.app.AppHost
import com.ai.app.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Robolectric gives MainActivity, its main looper and the engine's texture registry a home inside
 * the JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class AnimatedTexturePluginTest {
    /**
     * Holds the Remote Config file written in launch, and JUnit deletes it after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var engine: FlutterEngine

    @Before
    fun launch() {
        // An empty Impeller denylist plus an anim_texture_gpus entry with route_bare;
        // supportFollowsTheGate reads this setup back as isSupported and isRouteBareEnabled both
        // true.
        val remoteConfig = folder.newFile().apply {
            writeText("""{"impeller_gpu_denylist": {"params": []}, "anim_texture_gpus": {"params": [{"gpu": "adreno"}], "route_bare": true}}""")
        }
        // freshProcess must run before launch, because it clears what the process kept from an
        // earlier test and points the Remote Config backend at this file.
        AppHost.freshProcess(remoteConfig.path)
        controller = AppHost.launch("Adreno (TM) 740")
        engine = controller.get().flutterEngine!!
    }

    private fun call(method: String, arguments: String = "{}") =
        AppHost.call(engine, "crushon/animated_texture", method, AppHost.arguments(arguments))

    private fun createArguments(file: String, width: Int, height: Int, requestId: Int) =
        """{"path": "src/test/example/$file", "width": $width, "height": $height, "requestId": $requestId, "fit": "contain"}"""

    /**
     * Answers the texture id; if create replied with an error, value stays null and the cast to
     * Long throws.
     */
    private fun create(file: String, width: Int, height: Int, requestId: Int): Long =
        call("create", createArguments(file, width, height, requestId)).value as Long

    /** Lets delayed producer releases and render-thread work finish, then counts live producers. */
    private fun assertLiveProducers(expected: Int) {
        // At least ten rounds always run, because rounds++ < 10 holds for rounds 0 through 9, even
        // when the count already matches, so late releases still get a chance to show. Each round
        // advances the main looper 50 ms and gives other threads 10 ms of real time. After those
        // rounds the loop continues only while the count differs and the 5 s wall-clock deadline
        // has not passed.
        val deadline = System.currentTimeMillis() + 5_000
        var rounds = 0
        while (rounds++ < 10 || (engine.textureRegistry.live().size != expected && System.currentTimeMillis() < deadline)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // This check repeats the loop's test, so a count that is still wrong at the deadline fails
        // here.
        assertEquals(expected, engine.textureRegistry.live().size)
    }

    /**
     * Flattens an error reply into "code: message / details", the form every error assertion
     * compares against.
     */
    private fun AppHost.Reply.error() = "$code: $message / $details"

    @Test
    fun supportFollowsTheGate() {
        assertEquals(true, call("isSupported").value)
        assertEquals(true, call("isRouteBareEnabled").value)
        // play is not a channel method, so the reply is notImplemented rather than an error.
        assertTrue(call("play").notImplemented)
    }

    @Test
    fun imageSizeReadsTheHeader() {
        assertEquals(mapOf("width" to 24, "height" to 16), call("imageSize", """{"path": "src/test/example/spin.gif"}""").value)
        assertEquals(mapOf("width" to 20, "height" to 10), call("imageSize", """{"path": "src/test/example/dot.png"}""").value)
        val notImage = call("imageSize", """{"path": "src/test/example/calls.txt"}""")
        // An unreadable file gives decode_error with the path in the message and null details.
        assertEquals("decode_error: failed to read image size: src/test/example/calls.txt / null", notImage.error())
        assertEquals("decode_error: missing path / null", call("imageSize").error())
    }

    @Test
    fun createDecodesOntoNewProducersOrAnswersWhyNot() {
        val gif = create("spin.gif", 48, 32, 1)
        val png = create("dot.png", 40, 20, 2)
        // Two creates give two distinct ids, each backed by its own producer.
        assertNotEquals(gif, png)
        assertLiveProducers(2)

        // A missing argument gives decode_error naming it, with null details.
        assertEquals("decode_error: missing path / null", call("create", """{"requestId": 3}""").error())
        assertEquals("decode_error: missing requestId / null", call("create", """{"path": "src/test/example/dot.png"}""").error())
        // When decoding fails, the cause goes into details.
        assertEquals(
            "decode_error: failed to decode src/test/example/none.gif / file not found: src/test/example/none.gif",
            call("create", createArguments("none.gif", 40, 20, 4)).error(),
        )
        // A zero size is refused with the size in details written as WIDTHxHEIGHT: width 0 and
        // height 20 give 0x20.
        assertEquals(
            "decode_error: failed to decode src/test/example/dot.png / invalid surface size 0x20",
            call("create", createArguments("dot.png", 0, 20, 5)).error(),
        )
        // The failed creates left no producer, so the count is still the two from above.
        assertLiveProducers(2)
    }

    @Test
    fun disposedTexturesComeBackFromThePool() {
        val id = create("spin.gif", 48, 32, 1)
        assertEquals(null, call("dispose", """{"textureId": $id}""").value)
        // Dispose keeps the producer in a pool, so a create of the same size gets the same id
        // back.
        assertEquals(id, create("spin.gif", 48, 32, 2))
        call("dispose", """{"textureId": $id}""")
        // Same size, another file: the pooled session is rebound to it.
        assertEquals(id, create("dot.png", 48, 32, 3))
        // All three creates shared a single producer, since each one reused the pooled session.
        assertLiveProducers(1)
        assertEquals("decode_error: missing textureId / null", call("dispose").error())
    }

    @Test
    fun pauseAndResumeNeedALiveTexture() {
        val id = create("spin.gif", 48, 32, 1)
        // pause is checked only for having replied, while resume answers null; an id never created
        // gives "unknown textureId" with that id.
        assertTrue(call("pause", """{"textureId": $id}""").done)
        assertEquals(null, call("resume", """{"textureId": $id}""").value)
        assertEquals("decode_error: unknown textureId 42 / null", call("pause", """{"textureId": 42}""").error())
        assertEquals("decode_error: missing textureId / null", call("resume").error())
    }

    @Test
    fun cancelEndsAPendingCreateAndUndoesADoneOne() {
        // send does not idle the main looper, so the create's reply cannot arrive before cancel is
        // sent.
        val pending = AppHost.send(engine, "crushon/animated_texture", "create", AppHost.arguments(createArguments("spin.gif", 48, 32, 7)))
        assertEquals(null, call("cancel", """{"requestId": 7}""").value)
        // The pending create then fails with the code cancelled and the requestId in the message,
        // and no producer remains.
        assertEquals("cancelled: create cancelled (requestId 7) / null", pending.await().error())
        assertLiveProducers(0)

        val id = create("spin.gif", 48, 32, 8)
        // Cancelling a create that has already replied removes its texture, so the id becomes
        // unknown. The next create still gets the same id back, just as it would after a dispose.
        assertTrue(call("cancel", """{"requestId": 8}""").done)
        assertEquals("decode_error: unknown textureId $id / null", call("pause", """{"textureId": $id}""").error())
        assertEquals(id, create("spin.gif", 48, 32, 9))
        assertEquals("decode_error: missing requestId / null", call("cancel").error())
    }

    @Test
    fun activityLifecycleReachesThePlugin() {
        call("dispose", """{"textureId": ${create("spin.gif", 48, 32, 1)}}""")
        // The disposed texture stays live in the pool.
        assertLiveProducers(1)
        controller.pause()
        // Pausing the activity releases the pooled producer.
        assertLiveProducers(0)
        // While paused a disposed texture is released, not pooled.
        call("dispose", """{"textureId": ${create("spin.gif", 48, 32, 2)}}""")
        assertLiveProducers(0)

        controller.resume()
        call("dispose", """{"textureId": ${create("spin.gif", 48, 32, 3)}}""")
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        // After resume, pooling works again: a moderate trim keeps the pooled producer, while a
        // low trim releases it.
        assertLiveProducers(1)
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertLiveProducers(0)
    }

    @Test
    fun engineDetachReleasesEverySession() {
        create("spin.gif", 48, 32, 1)
        call("dispose", """{"textureId": ${create("dot.png", 40, 20, 2)}}""")
        assertLiveProducers(2)
        // Destroying the activity detaches the engine; both the live session and the pooled one
        // are released, and afterwards the channel answers nothing.
        controller.pause().stop().destroy()
        assertLiveProducers(0)
        assertTrue(call("isSupported").notImplemented)
    }
}
