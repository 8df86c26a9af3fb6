// Stand-in for the compliance web services (real-name identities and anti-addiction), which this project
// can't reach: identities, tokens, play time and payment totals live in memory, and the rules by age
// are decided here, on the server's clock (China time).
package com.taptap.sdk.standin

import com.taptap.sdk.login.PrivateTapSdkAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.standin.ServerStandIn.Failure
import com.taptap.sdk.standin.ServerStandIn.Request
import com.taptap.sdk.standin.ServerStandIn.ok
import com.taptap.sdk.standin.ServerStandIn.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

object ComplianceRoutes {

    private val ZONE = ZoneId.of("Asia/Shanghai")
    private const val TOKEN_LIFETIME_MILLIS = 24 * 3600_000L
    private const val MAC_WINDOW_SECONDS = 300
    private const val MINOR_DAILY_SECONDS = 3600L
    private val MINOR_PLAY_DAYS = setOf(DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
    private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val CHECK_CHARS = "10X98765432"

    /** Seconds between heartbeats that each user's config asks for. */
    @Volatile
    var heartbeatIntervalSeconds = 60

    private class Identity(val userId: String, val name: String, val birth: LocalDate)
    private class Token(val identity: Identity, val expiresAt: Long)

    private val identities = HashMap<String, Identity>()
    private val tokens = HashMap<String, Token>()
    private val lastBeat = HashMap<String, Long>()
    private val beats = HashMap<String, Int>()
    private val played = HashMap<Pair<String, LocalDate>, Long>()
    private val paid = HashMap<Pair<String, YearMonth>, Long>()

    fun install() {
        route("GET", "/real-name/v1/get-global-config") {
            ok(buildJsonObject {
                put("token_lifetime_seconds", TOKEN_LIFETIME_MILLIS / 1000)
                put("heartbeat_interval", heartbeatIntervalSeconds)
            })
        }
        route("POST", "/real-name/v1/anti-addiction-token-manual") { req ->
            val body = body(req)
            ok(verify(body.text("user_identifier"), body.text("name"), body.text("id_card")))
        }
        route("GET", "/real-name/v1/anti-addiction-token") { req ->
            ok(state(identityOf(req.query["user_identifier"].orEmpty())))
        }
        route("GET", "/real-name/v1/anti-addiction-token-taptap") { req ->
            ok(state(identityOf(macAccount(req).account.openId.orEmpty())))
        }
        route("POST", "/real-name/v1/anti-addiction-token-upgrade") { req ->
            val body = body(req)
            val identity = synchronized(this) { tokens[body.text("token")]?.identity }
                ?.takeIf { it.userId == body.text("user_identifier") }
                ?: throw Failure(401, 401, "invalid_token", "unknown legacy token")
            ok(state(identity))
        }
        route("GET", "/anti-addiction/v1/get-config-by-token") { req ->
            tokenIdentity(req)
            ok(buildJsonObject { put("heartbeat_interval", heartbeatIntervalSeconds) })
        }
        route("POST", "/anti-addiction/v1/heartbeat") { req ->
            ok(heartbeat(tokenIdentity(req), body(req).text("session_id")))
        }
        route("GET", "/anti-addiction/v1/payable") { req ->
            ok(payable(tokenIdentity(req), req.query["amount"]?.toLongOrNull() ?: throw Failure(400, 400, "bad_request", "no amount")))
        }
        route("POST", "/anti-addiction/v1/payment-submit") { req ->
            val identity = tokenIdentity(req)
            val amount = body(req)["amount"]?.jsonPrimitive?.long ?: throw Failure(400, 400, "bad_request", "no amount")
            val total = synchronized(this) { paid.merge(identity.userId to month(), amount, Long::plus)!! }
            ok(buildJsonObject { put("month_total", total) })
        }
    }

    /** Verifies [userId]'s identity as the user would on the real-name route; returns the answer. */
    fun verifyIdentity(userId: String, name: String, idNumber: String): String = verify(userId, name, idNumber).toString()

    /** A valid ID number (GB 11643) of someone born on [birth]. */
    fun idNumberBornOn(birth: LocalDate): String {
        val base = "110101" + birth.format(DateTimeFormatter.BASIC_ISO_DATE) + "123"
        return base + checkChar(base)
    }

    /** Sets the server clock to [time], China time. */
    fun setServerTime(time: LocalDateTime) {
        ServerStandIn.clockOffsetMillis = time.atZone(ZONE).toInstant().toEpochMilli() - System.currentTimeMillis()
    }

    /** The heartbeats that [userId] has sent. */
    fun heartbeats(userId: String): Int = synchronized(this) { beats[userId] ?: 0 }

    private fun verify(userId: String, name: String, idNumber: String): JsonObject {
        if (userId.isEmpty()) throw Failure(400, 400, "bad_request", "no user")
        if (name.isBlank()) throw Failure(400, 400, "invalid_name", "The name is empty")
        val birth = birthOf(idNumber)?.takeIf { !it.isAfter(today()) }
            ?: throw Failure(400, 400, "invalid_id_card", "The ID number is not valid")
        val identity = Identity(userId, name, birth)
        synchronized(this) { identities[userId] = identity }
        return state(identity)
    }

    private fun birthOf(idNumber: String): LocalDate? {
        if (!Regex("\\d{17}[\\dX]").matches(idNumber) || idNumber[17] != checkChar(idNumber.take(17))) return null
        return runCatching { LocalDate.parse(idNumber.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
    }

    private fun checkChar(digits: String): Char = CHECK_CHARS[digits.indices.sumOf { (digits[it] - '0') * WEIGHTS[it] } % 11]

    private fun identityOf(userId: String): Identity? = synchronized(this) { identities[userId] }

    /** A verified identity gets a fresh anti-addiction token; none gives an empty one. */
    private fun state(identity: Identity?): JsonObject = buildJsonObject {
        put("anti_addiction_token", identity?.let {
            val token = UUID.randomUUID().toString()
            synchronized(this@ComplianceRoutes) { tokens[token] = Token(it, ServerStandIn.now + TOKEN_LIFETIME_MILLIS) }
            token
        }.orEmpty())
    }

    private fun tokenIdentity(req: Request): Identity = synchronized(this) {
        tokens[req.headers["x-tap-anti-addiction-token"].orEmpty()]?.takeIf { it.expiresAt > ServerStandIn.now }?.identity
    } ?: throw Failure(401, 401, "token_expired", "The anti-addiction token has expired")

    /** The signed-in account whose MAC key signed this request (as getAuthorization signs), at the server's time. */
    internal fun macAccount(req: Request): PrivateTapSdkAccount {
        val fields = Regex("(\\w+)=\"([^\"]*)\"").findAll(req.headers["authorization"].orEmpty())
            .associate { it.groupValues[1] to it.groupValues[2] }
        val kid = fields["id"].orEmpty()
        val account = TapTapLogin.accountOfKid(kid) ?: throw Failure(401, 401, "invalid_token", "unknown MAC key id")
        val key = listOfNotNull(account.accessToken, account.sdkToken).first { it.kid == kid }.macKey
        val ts = fields["ts"]?.toLongOrNull() ?: throw Failure(401, 401, "invalid_token", "no MAC time")
        if (abs(ServerStandIn.now / 1000 - ts) > MAC_WINDOW_SECONDS) throw Failure(401, 401, "invalid_time", "The request time is out of range")
        val query = req.query.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        val host = req.headers["host"].orEmpty()
        val text = "$ts\n${fields["nonce"]}\n${req.method}\n${req.path}${if (query.isEmpty()) "" else "?$query"}\n" +
            "${host.substringBeforeLast(':')}\n${host.substringAfterLast(':')}\n\n"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        val expected = Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray()))
        if (!MessageDigest.isEqual(expected.toByteArray(), fields["mac"].orEmpty().toByteArray())) {
            throw Failure(401, 401, "invalid_signature", "The MAC signature does not match")
        }
        return account
    }

    /**
     * Sums the time since this session's last beat (at most two intervals, so gaps don't count) into
     * the user's day, then decides: adults play freely; minors only from 20:00 to 21:00 on Fridays and
     * weekends, an hour a day at most.
     */
    private fun heartbeat(identity: Identity, sessionId: String): JsonObject {
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ServerStandIn.now), ZONE)
        val used = synchronized(this) {
            val last = lastBeat.put(sessionId, ServerStandIn.now)
            val delta = last?.let { (ServerStandIn.now - it).coerceIn(0, 2000L * heartbeatIntervalSeconds) / 1000 } ?: 0
            beats.merge(identity.userId, 1, Int::plus)
            played.merge(identity.userId to now.toLocalDate(), delta, Long::plus)!!
        }
        val remain = when {
            age(identity) >= 18 -> Long.MAX_VALUE
            // Minors may play here only in the 20:00 hour on Fridays, Saturdays and Sundays. The
            // national rule for minors also allows that hour on statutory holidays, which this
            // check never does.
            now.dayOfWeek !in MINOR_PLAY_DAYS || now.hour != 20 -> 0
            else -> minOf(3600L - now.minute * 60 - now.second, MINOR_DAILY_SECONDS - used)
        }
        return buildJsonObject {
            put("can_play", remain > 0)
            put("description", if (remain > 0) "" else "No play time is left now")
        }
    }

    /** Payments in fen: none under 8; under 16 at most 5000 each and 20000 a month; under 18 10000 and 40000. */
    private fun payable(identity: Identity, amount: Long): JsonObject {
        val age = age(identity)
        val limits = when {
            age >= 18 -> null
            age < 8 -> 0L to 0L
            age < 16 -> 5000L to 20000L
            else -> 10000L to 40000L
        }
        val total = synchronized(this) { paid[identity.userId to month()] ?: 0 }
        val allowed = limits == null || amount <= limits.first && total + amount <= limits.second
        return buildJsonObject {
            put("status", allowed)
            put("description", if (allowed) "" else "The payment is over the limit for this age")
        }
    }

    private fun age(identity: Identity) = Period.between(identity.birth, today()).years

    private fun today(): LocalDate = Instant.ofEpochMilli(ServerStandIn.now).atZone(ZONE).toLocalDate()

    private fun month(): YearMonth = YearMonth.from(today())

    private fun body(req: Request): JsonObject = Json.parseToJsonElement(req.body) as JsonObject

    private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.content.orEmpty()
}
