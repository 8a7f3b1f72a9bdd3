package ch.jallevik.alpinepro

import backend.BackendServer
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

const val EMAIL = "anna.berger@kringsalm.example"
const val PASSWORD = "alpine-2020"
const val TENANT = "kringsalm"

/**
 * Starts the backend stand-in and points the app at it before the test builds its network module;
 * Rx io and main-thread work runs on the calling thread.
 */
class BackendRule : ExternalResource() {
    lateinit var server: BackendServer

    override fun before() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        server = BackendServer.start()
        System.setProperty("alpinepro.backend", server.url)
    }

    override fun after() {
        server.stop()
        System.clearProperty("alpinepro.backend")
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }
}

/** Runs an action that reports completion through its callback, and waits for it. */
fun await(count: Int = 1, action: (done: () -> Unit) -> Unit) {
    val latch = CountDownLatch(count)
    action { latch.countDown() }
    assertTrue("timed out", latch.await(20, TimeUnit.SECONDS))
}

/** Runs the main thread until background work has handed on its result. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
