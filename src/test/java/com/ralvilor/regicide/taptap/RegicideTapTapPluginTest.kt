/*
 * Robolectric tests that drive the plugin only through Godot calls and check the signals it emits.
 * Each host wraps a new activity and records its three signals as text in one queue. next() pumps
 * the main looper until a signal arrives, so the expected strings follow the plugin's own order.
 * setUp starts the server the SDK talks to before making the first host, and each test then sets
 * up accounts, identities and remote players. tearDown destroys the hosts still alive, ends
 * compliance and login, and restores the server clock so the next test starts clean.
 */
package com.ralvilor.regicide.taptap

import android.app.Activity
import android.net.Uri
import android.os.Looper.getMainLooper
import com.taptap.sdk.battle.model.RoomConfig
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote.player
import com.taptap.sdk.relation.lite.TapTapRelationLite
import com.taptap.sdk.standin.ComplianceRoutes
import com.taptap.sdk.standin.ServerStandIn
import org.godotengine.godot.Godot
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/** The plugin's jobs as Godot drives them: the Godot stand-in around an activity, the plugin found through the manifest. */
@RunWith(RobolectricTestRunner::class)
class RegicideTapTapPluginTest {

    /**
     * A random eight-character suffix gives each test its own player ids.
     */
    private val id = UUID.randomUUID().toString().take(8)
    private val alice = "alice-$id"
    private val signals = LinkedBlockingQueue<String>()
    /**
     * Holds the bytes of the last avatar received, so a test can decode the image.
     */
    private var avatar = ByteArray(0)
    /**
     * Every controller made by host(), so tearDown can destroy those still alive.
     */
    private val hosts = mutableListOf<ActivityController<Activity>>()
    private lateinit var godot: Godot

    /** A Godot host around a new activity, its plugin signals recorded in [signals]. */
    private fun host(): Godot {
        // setup() takes the activity through create, start and resume before Godot wraps it.
        val controller = Robolectric.buildActivity(Activity::class.java).setup().also { hosts += it }
        return Godot(controller.get()).apply {
            // The plugin must be loaded before its signals can be connected below.
            loadPlugins()
            for (signal in listOf("sdk_event", "profile_received", "battle_event")) connect(PLUGIN, signal) { args ->
                (args.lastOrNull() as? ByteArray)?.let { avatar = it }
                // A byte-array argument is recorded as <avatar> so expected strings stay readable.
                // Example: profile_received with a name and image bytes is recorded as
                // profile_received <name> <avatar>.
                signals += listOf(signal, *args.map { if (it is ByteArray) "<avatar>" else it }.toTypedArray()).joinToString(" ")
            }
        }
    }

    @Before
    fun setUp() {
        ServerStandIn.start()
        godot = host()
    }

    @After
    fun tearDown() {
        // destroyLeavesTheRoomAndDropsLaterResults destroys its hosts itself, so only activities
        // not yet destroyed are taken down here.
        hosts.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        TapTapCompliance.exit()
        TapTapLogin.logout()
        // Puts the server clock back and resyncs TapTime with it, undoing any time a test set.
        ServerStandIn.clockOffsetMillis = 0
        TapTime.syncServerTime(ServerStandIn.now)
    }

    private fun call(method: String, vararg args: String) = godot.call(PLUGIN, method, *args)

    private fun battle(command: String, payload: String = "{}") = call("battle", command, payload)

    /** The next signal; the main thread's work runs while waiting. */
    private fun next(): String {
        // Idles the main looper before each 10 ms poll so posted callbacks get to emit; after 10
        // seconds with no signal the test fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle()
            signals.poll(10, MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no signal")
    }

    private fun expect(vararg expected: String) = expected.forEach { assertEquals(it, next()) }

    /** The payload of the next signal, which must be battle_event [kind]. */
    private fun event(kind: String): JSONObject = next().let {
        // Example: battle_event joined {"room":"r1"} passes for kind joined and yields the object
        // {"room":"r1"}.
        assertEquals("battle_event $kind", it.substringBefore(" {"))
        JSONObject(it.substring(it.indexOf('{')))
    }

    /** The entry of [room] in the next rooms event. */
    private fun listed(room: String): JSONObject =
        event("rooms").getJSONArray("rooms").let { rooms -> (0 until rooms.length()).map { rooms.getJSONObject(it) } }.single { it["id"] == room }

    private fun assertQuiet() {
        // Thirty rounds of idling and 10 ms sleeps, about 300 ms, let pending work emit before the
        // queue must be empty.
        repeat(30) { shadowOf(getMainLooper()).idle(); Thread.sleep(10) }
        assertNull(signals.poll())
    }

    private fun initialize() {
        call("initialize", "client", "token", PACKAGE)
        expect("sdk_event initialized 0")
    }

    /** Signs [openId] in on the device, with a verified identity born on [born] (none if null), and logs in. */
    private fun login(openId: String = alice, name: String = "Alice", born: LocalDate? = ADULT, avatar: String? = null) {
        // A null born skips verification entirely; otherwise the identity gets an id number for
        // that birth date.
        born?.let { ComplianceRoutes.verifyIdentity(openId, "Test User", ComplianceRoutes.idNumberBornOn(it)) }
        // The plugin's login takes this account; a null account makes login end as cancelled, as
        // one test shows.
        TapTapLogin.deviceAccount = TapTapAccount(openId, "union-$openId", name, avatar)
        call("login")
    }

    private fun startSession() {
        initialize()
        login()
        // The four signals of a verified adult's login, in order.
        expect("sdk_event loading_profile 0", "sdk_event authenticating 0", "profile_received Alice <avatar>",
            "sdk_event compliance 500")
    }

    /**
     * The properties JSON carries v, host and open; tests change capacity, type, v or host to make
     * rooms the plugin must refuse.
     */
    private fun roomOf(owner: String, capacity: Int = 4, type: String = TapTapRooms.TYPE, v: Int = 1, host: String = owner) =
        RoomConfig(capacity, type, emptyMap(), "Table", """{"v":$v,"host":"$host","open":true}""")

    @Test
    fun initializeRefusesBlankCredentialsAndOtherPackagesThenSucceedsAndRepeats() {
        call("initialize", " ", "token", PACKAGE)
        call("initialize", "client", "", PACKAGE)
        call("initialize", "client", "token", "com.other.game")
        // A blank client id, an empty token and a foreign package all fail with the same code.
        expect("sdk_event init_failed 1001", "sdk_event init_failed 1001", "sdk_event init_failed 1001")
        // An ideographic space passes the plugin's check and the SDK refuses it; a retry still starts.
        call("initialize", "\u3000", "token", PACKAGE)
        expect("sdk_event init_failed 1001")
        // A repeat initialize after success emits initialized again.
        initialize()
        initialize()
    }

    @Test
    fun loginGivesAVerifiedAdultsProfileAndRefusesBlankNamesCancelsAndMinorsOutOfHours() {
        initialize()
        // The avatar is served only inside use, which restores the proxy selector and socket
        // factory on exit.
        serveAvatar().use {
            login(avatar = "https://avatar.tapimg.com/alice.png")
            expect("sdk_event loading_profile 0", "sdk_event authenticating 0", "profile_received Alice <avatar>",
                "sdk_event compliance 500")
        }
        val image = ImageIO.read(avatar.inputStream())
        // The served image is 300x200, so a square result of 64 or 128 shows it was cropped and
        // scaled.
        assertTrue(image.width == image.height && image.width in listOf(64, 128))
        call("logout")
        expect("sdk_event logged_out 0")

        // A display name of one space is refused.
        login("blank-$id", " ")
        expect("sdk_event login_failed -2")
        TapTapLogin.deviceAccount = null
        call("login")
        expect("sdk_event login_cancelled 0")
        // Minors play only on Friday to Sunday evenings; this is a Monday noon.
        ComplianceRoutes.setServerTime(LocalDateTime.of(2026, 3, 2, 12, 0))
        login("minor-$id", "Kid", LocalDate.of(2015, 1, 1))
        // The minor gets a compliance code and no profile, and nothing follows.
        expect("sdk_event loading_profile 0", "sdk_event authenticating 0", "sdk_event compliance 1050")
        assertQuiet()
    }

    @Test
    fun logoutLeavesTheRoomAndEndsTheComplianceSession() {
        startSession()
        battle("create")
        val room = event("joined").getString("room")
        call("logout")
        expect("sdk_event logged_out 0")
        // After logout another player cannot join the room, and no compliance user is left.
        val refused = assertThrows(TapOnlineBattleRemote.Refused::class.java) { player("bob-$id").joinRoom(room) }
        assertEquals(TapOnlineBattleRemote.ROOM_NOT_FOUND, refused.code)
        assertNull(UserModel.currentUser)
        // A list request made while logged out emits nothing.
        battle("list")
        assertQuiet()
    }

    @Test
    fun battleOwnerCreatesHearsOtherPlayersSendsKicksOpensInvitesAndCloses() {
        startSession()
        battle("create", """{"name":"Table"}""")
        val joined = event("joined")
        val room = joined.getString("room")
        // Right after create, the local player is owner and sole player.
        assertEquals(listOf(alice, alice, "[\"$alice\"]"), listOf(joined["local"], joined["owner"], "${joined["players"]}"))
        val (bob, carol) = player("bob-$id") to player("carol-$id")
        bob.joinRoom(room)
        assertEquals(bob.id, event("entered")["player"])
        carol.joinRoom(room)
        assertEquals(carol.id, event("entered")["player"])
        carol.sendCustomMessage("hello", 1, listOf(alice))
        assertEquals("{\"player\":\"${carol.id}\",\"message\":\"hello\"}", "${event("message")}")

        battle("send", """{"target":"${bob.id}","message":"hi"}""")
        // A message of 1025 copies of a non-ASCII character fails with send code -1, and only hi
        // reaches the target.
        battle("send", """{"target":"${bob.id}","message":"${"é".repeat(1025)}"}""")
        assertEquals("{\"operation\":\"send\",\"code\":-1}", "${event("error")}")
        assertEquals(listOf(alice to "hi"), bob.messages)
        battle("kick", """{"target":"${bob.id}"}""")
        // Kicking emits left for the target and clears its roomId.
        assertEquals(bob.id, event("left")["player"])
        assertNull(bob.roomId)
        // Going offline emits left as well.
        carol.goOffline()
        assertEquals(carol.id, event("left")["player"])

        battle("open", """{"open":false}""")
        battle("list")
        // Setting open to false shows up in the room's listed properties.
        assertEquals(false, JSONObject(listed(room).getString("properties"))["open"])
        battle("invite")
        // invite starts an activity whose KEY_TEAM_ID extra is this room.
        assertEquals(room, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("KEY_TEAM_ID"))
        battle("close")
        battle("list")
        // After close the room is still listed, with one player in it.
        assertEquals(1, listed(room)["count"])
    }

    @Test
    fun battleGuestJoinsOnlyMatchingRoomsLeavesWhenKickedOrTheOwnerGoesAndKeepsOneInvite() {
        startSession()
        val bob = player("bob-$id")
        // Each room breaks one match rule: capacity 2, another type, v 2, or a host other than the
        // owner. Every join fails with code -2.
        for (refused in listOf(roomOf(bob.id, capacity = 2), roomOf(bob.id, type = "other"), roomOf(bob.id, v = 2), roomOf(bob.id, host = "carol"))) {
            battle("join", """{"room":"${bob.createRoom(refused)}"}""")
            assertEquals("{\"operation\":\"join\",\"code\":-2}", "${event("error")}")
            bob.leaveRoom()
        }
        val room = bob.createRoom(roomOf(bob.id))
        battle("join", """{"room":"$room"}""")
        assertEquals(listOf(bob.id, "[\"${bob.id}\",\"$alice\"]"), event("joined").let { listOf(it["owner"], "${it["players"]}") })
        // Being kicked and the owner leaving both end in disconnected with code 0.
        bob.kick(alice)
        assertEquals(0, event("disconnected")["code"])
        battle("join", """{"room":"$room"}""")
        event("joined")
        bob.leaveRoom()
        assertEquals(0, event("disconnected")["code"])

        // A team invite arriving through openUrl emits invite; the first consume_invite emits the
        // same room again, and the second emits nothing.
        TapTapRelationLite.openUrl(Uri.parse("tdsclient://invite_team?open_id=${bob.id}&team_id=$room"))
        assertEquals(room, event("invite")["room"])
        battle("consume_invite")
        assertEquals(room, event("invite")["room"])
        battle("consume_invite")
        assertQuiet()
    }

    @Test
    fun destroyLeavesTheRoomAndDropsLaterResults() {
        startSession()
        battle("create")
        val room = event("joined").getString("room")
        val bob = player("bob-$id")
        bob.joinRoom(room)
        event("entered")
        hosts[0].pause().stop().destroy()
        // Once the host is destroyed the local player is no longer in the room, so kicking it is
        // refused with BAD_TARGET.
        assertEquals(TapOnlineBattleRemote.BAD_TARGET, assertThrows(TapOnlineBattleRemote.Refused::class.java) { bob.kick(alice) }.code)

        godot = host()
        call("initialize", "client", "token", PACKAGE)
        // This host is destroyed before the looper runs, so its initialize result must never be
        // emitted.
        hosts[1].pause().stop().destroy()
        assertQuiet()
    }

    /**
     * Serves a 300x200 PNG at every tapimg.com https URL: the JVM's proxy for those hosts answers CONNECT, then
     * speaks TLS with a certificate made for the test, which the test's trust store holds.
     */
    private fun serveAvatar(): AutoCloseable {
        // A blank 300x200 PNG, returned for every request.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val store = File(Files.createTempDirectory("avatar").toFile(), "host.p12")
        // keytool writes a fresh key pair to a temporary PKCS12 store, its certificate naming the
        // avatar host; waitFor blocks until the process ends.
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
            "-dname", "CN=avatar.tapimg.com", "-ext", "SAN=dns:avatar.tapimg.com", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "secret").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        // The one store supplies both the server key and the trusted certificate, so clients using
        // this context accept the proxy's TLS.
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        // Port 0 picks a free loopback port.
        val proxy = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // runCatching keeps a failed connection from ending the loop; close() makes accept
            // throw, and the loop then stops.
            while (!proxy.isClosed) runCatching {
                proxy.accept().use { raw ->
                    skipHead(raw.inputStream)
                    raw.outputStream.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    // The already-connected socket is wrapped in server mode, so the TLS handshake
                    // runs inside the tunnel the client opened.
                    val ssl = (tls.socketFactory.createSocket(raw, null, raw.port, true) as SSLSocket).apply { useClientMode = false }
                    skipHead(ssl.inputStream)
                    ssl.outputStream.write("HTTP/1.1 200 OK\r\nContent-Length: ${png.size}\r\n\r\n".toByteArray() + png)
                    ssl.close()
                }
            }
        }
        // The old defaults are saved for the closer to restore.
        val selector = ProxySelector.getDefault()
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        ProxySelector.setDefault(object : ProxySelector() {
            // Only hosts in the avatar host's domain go through the local proxy; all other
            // requests connect directly.
            override fun select(uri: URI) =
                listOf(if (uri.host.endsWith("tapimg.com")) Proxy(Proxy.Type.HTTP, proxy.localSocketAddress) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI?, address: SocketAddress?, e: java.io.IOException?) {}
        })
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        return AutoCloseable { proxy.close(); ProxySelector.setDefault(selector); HttpsURLConnection.setDefaultSSLSocketFactory(factory) }
    }

    private fun skipHead(input: InputStream) {
        var last = 0
        // Keeps the last four bytes in an Int, shifting each new byte in, until they equal CR LF
        // CR LF, which ends an HTTP head; end of stream fails the check.
        while (last != 0x0d0a0d0a) last = (last shl 8) or input.read().also { check(it >= 0) }
    }

    private companion object {
        /**
         * PLUGIN is the name used both for calls and for signal connections.
         */
        const val PLUGIN = "RegicideTapTap"
        const val PACKAGE = "com.ralvilor.regicide.taptap"
        /**
         * Birth date of the default adult identity.
         */
        val ADULT: LocalDate = LocalDate.of(1990, 1, 1)
    }
}
