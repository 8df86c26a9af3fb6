// Stand-in for the SDK's web services, which this project can't reach: one small HTTP server on a
// loopback port that keeps its data in memory. Each area adds its routes (see ROUTE_SETS).
// start() points the SDK's server setting, the system property "tapsdk.server", at it.
package com.taptap.sdk.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

object ServerStandIn {

    class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        /** Header names in lower case. */
        val headers: Map<String, String>,
        val body: String,
    )

    class Response(val status: Int, val body: String, val contentType: String = "application/json")

    /** An error that a route throws to answer with a failure envelope. */
    class Failure(val status: Int, val code: Int, val error: String, message: String) : Exception(message)

    private val routes = mutableMapOf<String, (Request) -> Response>()
    private var server: HttpServer? = null

    /** The route sets of each area; each registers its routes with [route]. */
    private val ROUTE_SETS: List<() -> Unit> = listOf(
        RelationStore::install,
        ProfileRoutes::install,
        ComplianceRoutes::install,
    )

    /** Server clock in milliseconds; tests may move it. */
    @Volatile
    var clockOffsetMillis = 0L
    val now: Long get() = System.currentTimeMillis() + clockOffsetMillis

    /** Starts the server once and returns its host:port. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            ROUTE_SETS.forEach { install -> install() }
            it.createContext("/") { exchange -> handle(exchange) }
            it.executor = Executors.newCachedThreadPool { r -> Thread(r, "server-stand-in").apply { isDaemon = true } }
            it.start()
            server = it
        }
        val host = "127.0.0.1:${running.address.port}"
        System.setProperty("tapsdk.server", host)
        return host
    }

    @Synchronized
    fun route(method: String, path: String, handler: (Request) -> Response) {
        routes["$method ${path.trimEnd('/')}"] = handler
    }

    /** The success envelope: {"success":true,"now":<s>,"data":…}. */
    fun ok(data: JsonElement = JsonNull): Response = Response(200, buildJsonObject {
        put("success", true)
        put("now", now / 1000)
        put("data", data)
    }.toString())

    private fun fail(failure: Failure): Response = Response(failure.status, buildJsonObject {
        put("success", false)
        put("now", now / 1000)
        put("data", buildJsonObject {
            put("code", failure.code)
            put("error", failure.error)
            put("msg", failure.message.orEmpty())
        })
    }.toString())

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val uri = exchange.requestURI
            val path = uri.rawPath.replace(Regex("/+"), "/").trimEnd('/')
            val handler = synchronized(this) { routes["${exchange.requestMethod} $path"] }
            if (handler == null) {
                Response(404, """{"success":false,"data":{"code":404,"error":"not_found","msg":"$path"}}""")
            } else {
                handler(Request(
                    exchange.requestMethod,
                    path,
                    parseQuery(uri.rawQuery),
                    exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() },
                    exchange.requestBody.readBytes().toString(Charsets.UTF_8),
                ))
            }
        } catch (failure: Failure) {
            fail(failure)
        } catch (e: Exception) {
            fail(Failure(400, 400, "bad_request", e.message ?: e.toString()))
        }
        val bytes = response.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val parts = it.split('=', limit = 2)
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }
}
