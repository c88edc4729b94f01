/*
 * Runs PowService under Robolectric against a MockWebServer that answers /validate with 403 and
 * upgrades every other request to a WebSocket, so each test can watch what the service sends and
 * push frames to it. Each test builds the service through a ServiceController, grants internet on
 * the shadow ConnectivityManager, and then advances the main looper with drive until a condition
 * holds. Conditions read the backend's queues and counters, PowService.isRunning and isConnected
 * (read through the class, not an instance), or exact log lines under the tag ExpoPowService.
 * Changing those log strings in the service breaks these assertions.
 */
package expo.modules.pow

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper.getMainLooper
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/** Runs PowService as Android would, against a MockWebServer backend. */
@RunWith(RobolectricTestRunner::class)
class PowServiceTest {
    /** The backend: refuses the next [refusals] upgrades, records what it receives, answers POSTs 403. */
    private class Backend : Dispatcher() {
        /**
         * Sockets that opened and have not yet closed or failed. It is a copy-on-write set because
         * OkHttp listener callbacks run on server threads while tests read it from the test
         * thread.
         */
        val live = CopyOnWriteArraySet<WebSocket>()
        /**
         * Counts every successful upgrade and is never decremented, so tests count reconnects by
         * comparing it before and after an event.
         */
        val opened = AtomicInteger()
        /**
         * Text frames the service sent, parsed as JSON. They sit in a blocking queue so tests can
         * poll with a timeout.
         */
        val frames = LinkedBlockingQueue<JSONObject>()
        val posts = LinkedBlockingQueue<JSONObject>()
        /**
         * Each non-validation request decrements this, and a positive value before the decrement
         * means 503. For example, set to 1: the first request sees 1, gets 503 and leaves 0; the
         * next sees 0, is upgraded and leaves -1.
         */
        val refusals = AtomicInteger()

        override fun dispatch(request: RecordedRequest): MockResponse = when {
            // Validation is checked first, so a POST never uses up a refusal.
            request.path == "/validate" -> {
                posts.add(JSONObject(request.body.readUtf8()))
                MockResponse().setResponseCode(403)
            }
            refusals.getAndDecrement() > 0 -> MockResponse().setResponseCode(503)
            else -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened.incrementAndGet()
                    live.add(webSocket)
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames.add(JSONObject(text))
                }
                // Removing the socket before echoing the close lets live empty as soon as the
                // service starts closing.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    live.remove(webSocket)
                    webSocket.close(code, null)
                }
                // Covers drops forced by failWebSocket as well as broken connections.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    live.remove(webSocket)
                }
            })
        }
    }

    private val backend = Backend()
    private val server = MockWebServer().apply { dispatcher = backend }
    private lateinit var controller: ServiceController<PowService>
    /**
     * Re-read through controller on each use, so it only works once start or buildService has set
     * controller.
     */
    private val cm get() = controller.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * ShadowLog keeps every message for the whole test, so counts only grow and tests compare
     * counts taken before and after an action.
     */
    private val logs get() = ShadowLog.getLogsForTag("ExpoPowService").map { it.msg }

    @After
    fun tearDown() {
        // Tests that already destroyed the service leave isRunning false, so it is not destroyed a
        // second time.
        if (PowService.isRunning) controller.destroy()
        server.shutdown()
    }

    /**
     * wsUrl is the server URL with http: swapped for ws:. The 60 s default interval keeps
     * heartbeats out of most tests.
     */
    private fun intent(licenseId: String = "lic-1", intervalMs: Int = 60_000) =
            Intent(RuntimeEnvironment.getApplication(), PowService::class.java)
                    .putExtra("userId", "user-1")
                    .putExtra("licenseId", licenseId)
                    .putExtra("deviceId", "device-1")
                    .putExtra("wsUrl", server.url("/ws").toString().replace("http:", "ws:"))
                    .putExtra("validationUrl", server.url("/validate").toString())
                    .putExtra("intervalMs", intervalMs)

    /** Creates the service, gives the device internet when asked, and delivers the start command. */
    private fun start(intent: Intent, internet: Boolean = true): PowService {
        // create() runs before internet is granted, so the network callback is registered while
        // the device is still offline; the start command then finds internet.
        controller = Robolectric.buildService(PowService::class.java, intent).create()
        if (internet) giveInternet()
        // Flags 0 and start id 1; get() returns the service instance.
        return controller.startCommand(0, 1).get()
    }

    private fun giveInternet() = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, NetworkCapabilities.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build())

    /** Drives the main looper (where reconnects run) until [done], for at most [seconds] of real time. */
    private fun drive(seconds: Long = 10, done: () -> Boolean = { false }): Boolean {
        // The bound is in real time. Each pass advances the main looper one simulated second, so
        // reconnect and heartbeat timers fire much faster than the wall clock, while the 20 ms
        // sleep gives OkHttp threads time to deliver.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
        // A condition that became true during the last pass still counts.
        return done()
    }

    private fun assertDrives(seconds: Long = 10, done: () -> Boolean) = assertTrue(drive(seconds, done))

    /** The service connects once more at each registered network callback: waits for the one socket it keeps. */
    private fun settle() = assertDrives { backend.live.size == 1 && PowService.isConnected }

    /**
     * Counts connection attempts logged so far in the test.
     */
    private fun connects() = logs.count { it.startsWith("WS: connect()") }

    @Test
    fun startShowsTheNotificationConnectsAndReportsStatus() {
        val service = start(intent())

        // The service must have called startForeground with notification id 1 on the named
        // channel.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("expo_pow_channel", shadowOf(service).lastForegroundNotification.channelId)
        assertTrue(PowService.isRunning)
        settle()
    }

    @Test
    fun beforeAnyStartCommandAndAfterAStickyRestartWithoutIntentNothingConnects() {
        // Built without an intent, so onAvailable arrives before any start command, and the null
        // intent stands for a sticky restart.
        controller = Robolectric.buildService(PowService::class.java).create()
        giveInternet()
        shadowOf(cm).networkCallbacks.single().onAvailable(cm.activeNetwork!!)

        controller.get().onStartCommand(null, 0, 1)
        drive(seconds = 2)
        assertTrue(PowService.isRunning)
        // No request at all shows that neither the network event nor the null-intent command
        // opened a socket, even though the service counts as running.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun eachJsonChallengeIsHashedAndPostedAndANonJsonFrameIsNot() {
        start(intent())
        settle()
        // The irregular spacing makes the expected checksum depend on JSONObject's re-serialised
        // compact text rather than on the raw frame.
        val frame = """{ "nonce": "n-1",  "difficulty": 3 }"""
        // Sent before the challenge; it must only log an onMessage error and produce no post.
        backend.live.single().send("not json")
        backend.live.single().send(frame)

        val post = backend.posts.poll(10, SECONDS)
        assertEquals(JSONObject(frame).toString().encodeUtf8().sha256().hex(), post.getString("checksum"))
        assertEquals("user-1", post.getString("userId"))
        assertEquals("lic-1", post.getString("licenseId"))
        assertEquals("device-1", post.getString("deviceId"))
        assertTrue(post.getLong("timestamp") > 0)
        // The backend's 403 must reach the service and be logged.
        assertDrives { "VALIDATION: sent → code=403" in logs }
        assertTrue(logs.any { it.startsWith("WS: onMessage error") })
        // Only the one JSON challenge produced a POST.
        assertNull(backend.posts.poll(1, SECONDS))
    }

    @Test
    fun heartbeatsGoOverTheSocketEveryInterval() {
        // A 200 ms interval makes the first two frames arrive within seconds.
        start(intent(intervalMs = 200))

        repeat(2) {
            val beat = backend.frames.poll(10, SECONDS)
            assertEquals("heartbeat", beat.getString("type"))
            assertEquals("user-1", beat.getString("userId"))
            assertEquals("lic-1", beat.getString("licenseId"))
            assertEquals("device-1", beat.getString("deviceId"))
            assertTrue(beat.getLong("timestamp") > 0)
        }
    }

    @Test
    fun withoutInternetNothingConnectsAndHeartbeatsAreDropped() {
        start(intent(intervalMs = 200), internet = false)

        // Heartbeats still fire without a socket and are dropped with a log line.
        assertDrives { "HB: send fail → ws null/closed" in logs }
        assertTrue("WS: ensureConnected() → no network" in logs)
        // No request shows the service never tried to connect without internet.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun reconnectsAfterTheServerDropsTheSocketAndAfterItRefuses() {
        start(intent())
        settle()

        // Makes the first reconnect after the drop fail with 503, so both the drop path and the
        // refusal path schedule a reconnect.
        backend.refusals.set(1)
        (backend.live.single() as RealWebSocket).failWebSocket(IOException("dropped"), null)
        // A refusal count below zero proves that a request after the refused one was answered, and
        // it must have produced the single live socket.
        assertDrives { backend.refusals.get() < 0 && backend.live.size == 1 && PowService.isConnected }
        // One reconnect is scheduled for the drop and one for the 503.
        assertEquals(2, logs.count { it.startsWith("WS: reconnect scheduled") })
    }

    @Test
    fun networkAndScreenEventsReconnectAndLossMarksDisconnected() {
        start(intent())
        val callback = shadowOf(cm).networkCallbacks.single()
        val network = cm.activeNetwork!!
        val app = RuntimeEnvironment.getApplication()
        settle()

        val events = listOf(
                { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)) },
                { app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)) },
                { callback.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network)!!) },
                { callback.onAvailable(network) })
        // Each event starts from a lost network and must open exactly one new socket.
        for (event in events) {
            val opened = backend.opened.get()
            callback.onLost(network)
            // Loss must clear the connected flag at once, without the looper being driven.
            assertFalse(PowService.isConnected)
            event()
            assertDrives { backend.opened.get() == opened + 1 && backend.live.size == 1 && PowService.isConnected }
        }
        callback.onAvailable(network)
        // onAvailable while already connected must not open another socket.
        assertTrue("WS: already connected, skip" in logs)
    }

    @Test
    fun aNewLicenceRestartsTheConnectionOnceAndTheSameOrAnEmptyOneChangesNothing() {
        val service = start(intent(intervalMs = 300))
        settle()

        service.onStartCommand(intent("lic-1"), 0, 2)
        // An empty licence is treated like the unchanged one, so both commands log the
        // same-licence line.
        service.onStartCommand(intent(""), 0, 3)
        assertEquals(2, logs.count { it == "SERVICE: already running (same license)" })

        val connects = connects()
        service.onStartCommand(intent("lic-2", intervalMs = 300), 0, 4)
        settle()
        // Extra driving catches any second reconnect that arrives late.
        drive(seconds = 5)
        assertEquals(connects + 1, connects())
        // Clearing drops heartbeats queued before the switch, so the next one must carry the new
        // licence.
        backend.frames.clear()
        assertEquals("lic-2", backend.frames.poll(10, SECONDS).getString("licenseId"))
    }

    @Test
    fun watchdogReplacesASilentSocketOnce() {
        start(intent())
        settle()

        val connects = connects()
        // Up to 75 real seconds, but one simulated second per pass, so the watchdog's limit is
        // reached in simulated time while the backend sends nothing.
        assertDrives(seconds = 75) { logs.any { it.startsWith("WD: silent drop detected") } }
        settle()
        drive(seconds = 5)
        // The silent socket is replaced exactly once.
        assertEquals(connects + 1, connects())
    }

    @Test
    fun stopClosesTheSocketStopsTimersAndUnregisters() {
        start(intent(intervalMs = 200))
        settle()

        val connects = connects()
        // Destroy must clear both flags, unregister the network callback and every receiver, close
        // the socket, and stop heartbeats and reconnects.
        controller.destroy()
        assertFalse(PowService.isRunning)
        assertFalse(PowService.isConnected)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.isEmpty())
        assertDrives { backend.live.isEmpty() }
        backend.frames.clear()
        drive(seconds = 2)
        assertTrue(backend.frames.isEmpty())
        assertEquals(connects, connects())
        assertFalse(logs.any { it.startsWith("WS: reconnect scheduled") })
    }

    @Test
    fun stopCancelsAPendingReconnect() {
        start(intent())
        settle()

        (backend.live.single() as RealWebSocket).failWebSocket(IOException("dropped"), null)
        // Waits until a reconnect is pending before destroying, so the cancel path is exercised.
        assertDrives { logs.any { it.startsWith("WS: reconnect scheduled") } }
        val connects = connects()
        controller.destroy()
        drive(seconds = 3)
        // Destroy must cancel the pending reconnect, leaving no new attempt and no socket.
        assertEquals(connects, connects())
        assertTrue(backend.live.isEmpty())
    }
}
