// Backend stand-in. The real backend cannot be had, so this small server plays it on 127.0.0.1:
// a WebSocket at /ws that sends a fresh JSON challenge on each connection and then every N
// seconds and prints the heartbeats it receives, and the validation endpoint at /validate. That
// endpoint is a licence check, so the stand-in refuses every POST with 403 whatever the body.
// Run: java -cp ... BackendStandInKt [port, default 8080] [seconds between challenges, default 10]

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val seconds = args.getOrNull(1)?.toLong() ?: 10L
    val timer = Executors.newSingleThreadScheduledExecutor()
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.path == "/validate") {
                println("validation <- ${request.body.readUtf8()} -> 403")
                return MockResponse().setResponseCode(403)
            }
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                private var challenges: ScheduledFuture<*>? = null

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    println("socket opened")
                    challenges = timer.scheduleAtFixedRate({
                        val frame = """{"type":"challenge","nonce":"${UUID.randomUUID()}","timestamp":${System.currentTimeMillis()}}"""
                        println("challenge -> $frame")
                        webSocket.send(frame)
                    }, 0, seconds, TimeUnit.SECONDS)
                }

                override fun onMessage(webSocket: WebSocket, text: String) = println("heartbeat <- $text")

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    challenges?.cancel(false)
                    webSocket.close(code, null)
                    println("socket closed: $code $reason")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    challenges?.cancel(false)
                    println("socket dropped: ${t.message}")
                }
            })
        }
    }
    server.start(InetAddress.getByName("127.0.0.1"), port)
    println("ws://127.0.0.1:$port/ws")
    println("http://127.0.0.1:$port/validate")
}
