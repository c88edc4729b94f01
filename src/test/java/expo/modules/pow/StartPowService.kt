/*
 * Runs PowService by hand under Robolectric with a real Intent whose extras come from system
 * properties. It streams the service's log to standard output and, each time round a loop,
 * advances the main looper by the real time that has passed. Lines read from standard input become
 * screen broadcasts, network callbacks, new start commands or a destroy.
 */
package expo.modules.pow

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper.getMainLooper
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: Robolectric plays Android and starts PowService with a real Intent, whose extras come
 * from system properties (defaults point at the backend stand-in in stubs/). It prints the
 * service's log, keeps the main looper in step with real time, and delivers the device events read
 * from standard input. Started through JUnitCore (see README), never by the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartPowService {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Re-reads the properties on every call, so later start commands keep every setting except the
     * licence.
     */
    private fun intent(licenseId: String) = Intent(app, PowService::class.java)
            .putExtra("userId", System.getProperty("userId", "user-1"))
            .putExtra("licenseId", licenseId)
            .putExtra("deviceId", System.getProperty("deviceId", "device-1"))
            .putExtra("wsUrl", System.getProperty("wsUrl", "ws://127.0.0.1:8080/ws"))
            .putExtra("validationUrl", System.getProperty("validationUrl", "http://127.0.0.1:8080/validate"))
            .putExtra("intervalMs", System.getProperty("intervalMs", "5000").toInt())

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val controller = Robolectric.buildService(PowService::class.java, intent(System.getProperty("licenseId", "license-1"))).create()
        val cm = controller.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        // internet(false) keeps the same network but builds its capabilities without INTERNET.
        fun internet(on: Boolean) = shadowOf(cm).setNetworkCapabilities(network, NetworkCapabilities.Builder().apply {
            if (on) addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.build())
        internet(true)
        controller.startCommand(0, 1)

        val lines = LinkedBlockingQueue<String>()
        // A daemon thread, so a blocked readLine never keeps the JVM alive. End of input queues
        // stop, which destroys the service.
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::add)
            lines.add("stop")
        }
        var startId = 1
        var last = System.currentTimeMillis()
        while (true) {
            // The 100 ms poll keeps the looper moving about ten times a second even with no input.
            val line = lines.poll(100, MILLISECONDS)
            val now = System.currentTimeMillis()
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // A timeout gives null and skips the command; a blank line splits to a single empty
            // word, which matches the empty case.
            val words = line?.trim()?.split(Regex("\\s+")) ?: continue
            when (words[0]) {
                "" -> {}
                "screen-on" -> app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
                "unlock" -> app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
                "net-lost" -> { internet(false); shadowOf(cm).networkCallbacks.forEach { it.onLost(network) } }
                "net-back" -> { internet(true); shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) } }
                "start" -> controller.get().onStartCommand(intent(words.getOrElse(1) { "" }), 0, ++startId)
                "stop" -> { controller.destroy(); return }
                else -> println("commands: screen-on, unlock, net-lost, net-back, start <licenceId>, stop")
            }
        }
    }
}
