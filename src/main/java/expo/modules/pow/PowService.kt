/*
 * Keeps one WebSocket open from a foreground service and sends a JSON heartbeat over it on a fixed
 * timer. For each incoming text message it posts a SHA-256 checksum of that message, with the
 * user, license and device ids, to a validation URL. onStartCommand loads the config from intent
 * extras and starts the notification, connection, heartbeat and watchdog. Network callbacks and
 * screen-on or unlock broadcasts call ensureConnected again. Close, failure or a long idle gap
 * leads to scheduleReconnect, which posts a delayed ensureConnected on the main looper with
 * growing backoff.
 */
package expo.modules.pow

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import java.security.MessageDigest
import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlin.concurrent.fixedRateTimer
import kotlin.random.Random

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * ExpoPowService
 * ---------------------------------------------------------------------------
 * - Jitter on reconnect (exponential backoff + random offset)
 * - Idle watchdog to detect silent drops
 * - Backoff reset on connect
 */
class PowService : Service() {
    /**
     * Shared by every instance; isRunning is guarded by lock in onStartCommand and onDestroy,
     * while isConnected is written from OkHttp and connectivity threads, hence volatile.
     */
    companion object {
        @Volatile var isRunning = false
        @Volatile var isConnected = false
        private val lock = Any()
    }

    private val TAG = "ExpoPowService"

    /**
     * Read timeout 0 disables it so an idle socket is not closed; OkHttp pings every 20 s and
     * fails a socket whose pongs stop. The same client also sends the validation POSTs.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .pingInterval(20, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .build()
    }

    // Service config
    private lateinit var userId: String
    private lateinit var licenseId: String
    private lateinit var deviceId: String
    /**
     * Filled from extras as an empty string when absent; ensureConnected does nothing while wsUrl
     * is empty.
     */
    private lateinit var wsUrl: String
    private lateinit var validationUrl: String
    private lateinit var connectivityManager: ConnectivityManager

    // Connection state
    private var ws: WebSocket? = null
    /**
     * Both timers run on daemon threads and are recreated by startHeartbeat and startWatchdog.
     */
    private var heartbeatTimer: Timer? = null
    private var watchdogTimer: Timer? = null
    private val reconnectHandler = Handler(Looper.getMainLooper())
    /**
     * Refreshed only on open, incoming text and disconnect. Starting at 0, any non-null socket
     * counts as idle to the watchdog until one of those happens.
     */
    @Volatile private var lastWsEventAt: Long = 0L

    // Backoff / jitter
    private var backoff = 1000L          // base exponential backoff (ms)
    private val maxBackoff = 60_000L     // cap
    /**
     * Heartbeat period, replaced on each start by the "intervalMs" extra; fixedRateTimer rejects a
     * period of zero or less.
     */
    private var intervalMs = 60_000L     // HB base interval

    // ======================== Network & Screen hooks ==========================
    private val networkCallback =
            object : ConnectivityManager.NetworkCallback() {
                // Connectivity callbacks run off the main thread; registered in onCreate as the
                // default-network callback.
                override fun onAvailable(network: Network) {
                    Log.i(TAG, "NET: available → ensureConnected()")
                    ensureConnected()
                }
                // Only marks the state; ws is kept, so the watchdog drops it once 45 s pass
                // without a new event.
                override fun onLost(network: Network) {
                    Log.w(TAG, "NET: lost")
                    markDisconnected()
                }
                // This fires often; ensureConnected returns early while a socket is open.
                override fun onCapabilitiesChanged(
                        network: Network,
                        nc: NetworkCapabilities
                ) {
                    Log.i(TAG, "NET: capabilities changed → ensureConnected()")
                    ensureConnected()
                }
            }

    private val screenReceiver =
            object : BroadcastReceiver() {
                // SCREEN_ON is only delivered to receivers registered at runtime, as onCreate
                // does.
                override fun onReceive(context: Context?, intent: Intent?) {
                    when (intent?.action) {
                        Intent.ACTION_USER_PRESENT -> {
                            Log.i(TAG, "SCREEN: unlock → ensureConnected()")
                            ensureConnected()
                        }
                        Intent.ACTION_SCREEN_ON -> {
                            Log.i(TAG, "SCREEN: on → ensureConnected()")
                            ensureConnected()
                        }
                    }
                }
            }

    // ============================ Lifecycle ===================================
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "SERVICE: onCreate()")
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            // Needs API 24 or later; any failure is logged and the service runs without network
            // callbacks.
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Log.e(TAG, "NET: registerCallback error → ${e.message}")
        }
        registerReceiver(
                screenReceiver,
                IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_USER_PRESENT)
                }
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Single-instance + config refresh
        // The lock is companion-level, so the isRunning check-and-set here and the clear in
        // onDestroy cannot interleave.
        synchronized(lock) {
            val newLicenseId = intent?.getStringExtra("licenseId") ?: ""

            // Example: running with license "A", a start with "B" tears down the connection and
            // falls through to reload config; a start with "A" or an empty license returns early
            // and keeps the old config. isRunning stays true either way.
            if (isRunning) {
                if (::licenseId.isInitialized && newLicenseId != licenseId && newLicenseId.isNotEmpty()) {
                    Log.i(TAG, "SERVICE: license changed → restart module")
                    stopCurrentConnection() // stop previous connection
                } else {
                    Log.w(TAG, "SERVICE: already running (same license)")
                    return START_STICKY
                }
            } else {
                isRunning = true
            }
        }

        // A sticky restart delivers a null intent, so every field becomes empty and intervalMs
        // falls back to 60000.
        userId = intent?.getStringExtra("userId") ?: ""
        licenseId = intent?.getStringExtra("licenseId") ?: ""
        deviceId = intent?.getStringExtra("deviceId") ?: ""
        wsUrl = intent?.getStringExtra("wsUrl") ?: ""
        validationUrl = intent?.getStringExtra("validationUrl") ?: ""
        intervalMs = intent?.getIntExtra("intervalMs", 60_000)?.toLong() ?: 60_000L

        Log.i(TAG, "SERVICE: start → userId=$userId license=$licenseId interval=$intervalMs wsUrl=$wsUrl")
        // Made foreground before any network work so the foreground requirement is met promptly.
        startForegroundNotification()
        ensureConnected()
        // Both starters cancel their previous timer first, so a license-change restart leaves one
        // of each.
        startHeartbeat()
        startWatchdog()
        return START_STICKY
    }

    // =========================== Foreground =================================
    private fun startForegroundNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                    NotificationChannel(
                            "expo_pow_channel",
                            "Expo POW Background Work",
                            NotificationManager.IMPORTANCE_LOW
                    )
            )
        }
        val notification =
                NotificationCompat.Builder(this, "expo_pow_channel")
                        .setContentTitle("Expo POW Running")
                        .setContentText("Active foreground service")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build()
        Log.i(TAG, "SERVICE: startForegroundNotification()")
        // Foreground notification ids must be non-zero.
        startForeground(1, notification)
    }

    // ============================ WebSocket =================================
    private fun ensureConnected() {
        // No url before the first start command, nor after a sticky restart's null intent.
        if (!::wsUrl.isInitialized || wsUrl.isEmpty()) return
        if (!hasNetwork()) {
            Log.w(TAG, "WS: ensureConnected() → no network")
            return
        }
        // Only the check is locked; a socket still opening has isConnected false, so connect runs
        // and replaces it.
        synchronized(this) {
            if (ws != null && isConnected) {
                Log.i(TAG, "WS: already connected, skip")
                return
            }
        }
        connect()
    }

    /**
     * Requires only the INTERNET capability, not a validated network; any exception counts as no
     * network.
     */
    private fun hasNetwork(): Boolean = try {
        val n = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(n) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Exception) { false }

    private fun connect() {
        Log.i(TAG, "WS: connect() → url=$wsUrl")
        val request = Request.Builder().url(wsUrl).build()
        // A socket still opening is replaced, not left running beside the new one.
        dropSocket()

        // keep single live ref
        ws = client.newWebSocket(request, object : WebSocketListener() {
            // Socket callbacks run on OkHttp threads. Resetting backoff makes the next reconnect
            // start again at 1800 ms base.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "WS: onOpen() → connected")
                isConnected = true
                lastWsEventAt = System.currentTimeMillis()
                backoff = 1000L // reset on success
            }

            // Text that is not a JSON object throws and is only logged. The checksum is taken over
            // JSONObject's own serialization, not the received string.
            override fun onMessage(webSocket: WebSocket, text: String) {
                lastWsEventAt = System.currentTimeMillis()
                Log.i(TAG, "WS: onMessage() → len=${text.length}")
                try {
                    val json = JSONObject(text)
                    val checksum = sha256(json.toString())
                    Log.i(TAG, "WS: checksum=$checksum")

                    val payload = JSONObject().apply {
                        put("timestamp", System.currentTimeMillis())
                        put("checksum", checksum)
                        put("userId", userId)
                        put("licenseId", licenseId)
                        put("deviceId", deviceId)
                    }

                    val body = payload.toString().toRequestBody(
                            "application/json".toMediaType()
                    )
                    val req = Request.Builder().url(validationUrl).post(body).build()
                    // execute() blocks this socket's reader thread until the POST finishes, so
                    // later messages wait behind it; use closes the response.
                    client.newCall(req).execute().use { resp ->
                        Log.i(TAG, "VALIDATION: sent → code=${resp.code}")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "WS: onMessage error → ${e.message}")
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.w(TAG, "WS: onClosed() → code=$code reason=$reason")
                // A socket already replaced or dropped leaves the current one alone.
                if (webSocket !== ws) return
                markDisconnected()
                scheduleReconnect()
            }

            // Also reached when dropSocket cancels a socket, which the identity check then
            // ignores.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WS: onFailure() → error=${t.message}")
                if (webSocket !== ws) return
                markDisconnected()
                scheduleReconnect()
            }
        })
    }

    /**
     * Stamping the time lets the watchdog measure idle time from the disconnect rather than the
     * last message.
     */
    private fun markDisconnected() {
        isConnected = false
        lastWsEventAt = System.currentTimeMillis()
        Log.w(TAG, "WS: markDisconnected()")
    }

    private fun scheduleReconnect() {
        // After onDestroy clears isRunning, a late watchdog tick or callback stops here.
        if (!isRunning) {
            Log.w(TAG, "WS: scheduleReconnect() abort → service not running")
            return
        }
        // Returns without growing backoff; a later onAvailable callback triggers the next attempt.
        if (!hasNetwork()) {
            Log.w(TAG, "WS: scheduleReconnect() → no network (waiting)")
            return
        }
        // exponential backoff with jitter
        backoff = (backoff * 1.8).toLong().coerceAtMost(maxBackoff)
        // Backoff is multiplied before use: 1000 becomes 1800, then 3240, 5832, up to the 60000
        // cap. Jitter adds up to a third, so the first delay falls between 1800 and 2400 ms.
        val jitter = Random.nextLong(0, (backoff / 3) + 1)
        val delay = backoff + jitter
        Log.w(TAG, "WS: reconnect scheduled → delay=${delay}ms backoff=$backoff jitter=$jitter")

        // Runs on the main thread; dropping first means the new socket never runs beside an old
        // one.
        reconnectHandler.postDelayed({
            Log.i(TAG, "WS: reconnect executing…")
            // Replace instance safely
            dropSocket()
            ensureConnected()
        }, delay)
    }

    // ========================== Heartbeat (HB) ==============================
    private fun startHeartbeat() {
        heartbeatTimer?.cancel()
        // First beat after 1 s. Sending does not refresh lastWsEventAt, so heartbeats alone do not
        // keep the watchdog quiet.
        heartbeatTimer = fixedRateTimer("hb", true, initialDelay = 1000L, period = intervalMs) {
            sendHeartbeat()
        }
        Log.i(TAG, "HB: heartbeat timer started → interval=$intervalMs")
    }

    private fun sendHeartbeat() {
        val ts = System.currentTimeMillis()
        try {
            val heartbeat = JSONObject().apply {
                put("type", "heartbeat")
                put("timestamp", ts)
                put("userId", userId)
                put("licenseId", licenseId)
                put("deviceId", deviceId)
            }
            // OkHttp's send returns false for a socket that is closing or closed; a null ws is
            // treated the same.
            val ok = ws?.send(heartbeat.toString()) ?: false
            if (ok) {
                Log.i(TAG, "HB: sent → ts=$ts")
            } else {
                Log.w(TAG, "HB: send fail → ws null/closed")
            }
        } catch (e: Exception) {
            Log.e(TAG, "HB: error → ${e.message}")
        }
    }

    // ============================ Watchdog ==================================
    // detects silent drops
    private fun startWatchdog() {
        watchdogTimer?.cancel()
        // Fires on the first tick more than 45 s after the last event, so a socket with no
        // incoming messages is recycled after roughly 45 to 60 s.
        watchdogTimer = fixedRateTimer("wd", true, initialDelay = 15_000, period = 15_000) {
            val idle = System.currentTimeMillis() - lastWsEventAt
            if (isRunning && ws != null && idle > 45_000) {
                Log.w(TAG, "WD: silent drop detected → idle=$idle → reconnect()")
                dropSocket()
                isConnected = false
                // Goes through scheduleReconnect, so the recycle uses the same backoff and network
                // checks as a failure.
                scheduleReconnect()
            }
        }
        Log.i(TAG, "WD: watchdog started (silent drop detection)")
    }

    // ============================= Helpers ==================================
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Produces 64 lowercase hex characters; Kotlin's toByteArray uses UTF-8.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Clears ws before cancelling it, so the cancelled socket's callbacks see it as replaced. */
    private fun dropSocket() {
        // The cancel triggers onFailure on the old socket; any exception from cancel is ignored.
        try { ws.also { ws = null }?.cancel() } catch (_: Exception) {}
    }

    /**
     * Pending reconnect runnables are not touched here; onDestroy removes them separately.
     */
    private fun stopCurrentConnection() {
        Log.i(TAG, "WS: stopCurrentConnection()")
        try {
            heartbeatTimer?.cancel()
            watchdogTimer?.cancel()
            heartbeatTimer = null
            watchdogTimer = null

            // graceful close then cancel, of a socket already cleared from ws, so that its own
            // close callback sees it as replaced
            val closing = ws.also { ws = null }
            // Code 1000 is a normal closure. The cancel right after releases the socket without
            // waiting for the server's close reply.
            try { closing?.close(1000, "service restart") } catch (_: Exception) {}
            try { closing?.cancel() } catch (_: Exception) {}
            isConnected = false
        } catch (e: Exception) {
            Log.e(TAG, "WS: stop error → ${e.message}")
        }
    }

    override fun onDestroy() {
        Log.w(TAG, "SERVICE: onDestroy()")
        synchronized(lock) {
            stopCurrentConnection()
            // Cleared only after the socket is gone, so a reconnect runnable still queued aborts
            // in scheduleReconnect or finds no url.
            isRunning = false
        }
        // A reconnect still pending would open a socket that nothing closes.
        reconnectHandler.removeCallbacksAndMessages(null)
        // Unregistering throws if registration failed in onCreate; that error is ignored, as is
        // the receiver's.
        try { connectivityManager.unregisterNetworkCallback(networkCallback) } catch (_: Exception) {}
        try { unregisterReceiver(screenReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Started only, never bound; returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
