/*
 * Drives the plugin under Robolectric from a script. Each non-comment line is split into a verb
 * and the rest. The verb picks a branch: set the account, an identity or relations, make another
 * player's move, call the bridge by reflection, or call a plugin method through Godot. Every
 * result, signal and bridge answer is printed. After each line, settle() runs the main looper
 * until output goes quiet, and any activity the line started is printed. The printed counter ties
 * print() and settle() together, because settle ends a step after 500 ms without a new line.
 */
package com.ralvilor.regicide.taptap.example

import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.taptap.sdk.battle.model.RoomConfig
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import com.taptap.sdk.relation.lite.TapTapRelationLite
import com.taptap.sdk.relation.lite.unity.BridgeRelationLiteServiceImpl
import com.taptap.sdk.standin.ComplianceRoutes
import com.taptap.sdk.standin.RelationStore
import com.taptap.sdk.standin.ServerStandIn
import org.godotengine.godot.Godot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate

/**
 * Plays Godot's part for the plugin, and the engine bridge's part for relation lite, under
 * Robolectric. It runs examples/sample.script, one call a line, and prints every signal the plugin emits.
 */
@RunWith(RobolectricTestRunner::class)
class SampleHost {

    /**
     * Counts printed lines, and settle() watches it to tell when a step has stopped producing
     * output. It is volatile so the polling loop reads increments made inside the lock of print().
     */
    @Volatile
    private var printed = 0

    /**
     * Synchronized so that the println and the increment happen together, and no count is lost if
     * callbacks print from more than one thread.
     */
    @Synchronized
    private fun print(text: String) {
        println(text)
        printed++
    }

    /**
     * Byte arrays print as pictures: an empty one gives <no picture> and a 2048-byte one gives
     * <PNG, 2048 bytes>. Any other value prints as its string form, null included.
     */
    private fun show(value: Any?) = when {
        value !is ByteArray -> "$value"
        value.isEmpty() -> "<no picture>"
        else -> "<PNG, ${value.size} bytes>"
    }

    /** Splits [rest] into at most [count] words, the last keeping its spaces; "" stands for an empty word. */
    private fun words(rest: String, count: Int) =
        (if (count == 0) emptyList() else rest.split(Regex("\\s+"), count)).map { if (it == "\"\"") "" else it }

    /**
     * Any exception other than Refused escapes the loop and fails the run, so a bad script line
     * stops everything after it.
     */
    @Test
    fun run() {
        ServerStandIn.start()
        // setup() takes the activity through create, start and resume before Godot is built on it.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val godot = Godot(controller.get())
        // single() throws unless exactly one plugin is loaded; its name addresses every later call
        // and signal connection.
        val (name, plugin) = godot.loadPlugins().entries.single()
        for (signal in listOf("sdk_event", "profile_received", "battle_event")) {
            godot.connect(name, signal) { args -> print("  $signal(${args.joinToString { show(it) }})") }
        }
        // The relation-lite bridge is called directly, without Godot; its answers come back
        // through engine and print with a bridge: prefix.
        val bridge = BridgeRelationLiteServiceImpl()
        val engine = object : EngineBridgeCallback {
            override fun onResult(result: String) = print("  bridge: $result")
        }
        // Lines are trimmed, so indentation is allowed; blank lines and lines starting with # are
        // skipped.
        for (line in File("examples/sample.script").readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // "player p1 join r1" gives the verb player and the rest "p1 join r1"; a one-word line
            // gives an empty rest.
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            try {
                when (verb) {
                    "account" -> TapTapLogin.deviceAccount =
                        words(rest, 4).takeIf { it[0] != "none" }?.let { TapTapAccount(it[0], it[1], it[2], it.getOrNull(3)) }
                    "identity" -> words(rest, 3).let {
                        // The third word must be an ISO date such as 2000-01-31, because
                        // LocalDate.parse throws on anything else.
                        ComplianceRoutes.verifyIdentity(it[0], it[1], ComplianceRoutes.idNumberBornOn(LocalDate.parse(it[2])))
                    }
                    "cancel" -> settle { ShadowDialog.getLatestDialog()?.isShowing == true }.also { ShadowDialog.getLatestDialog()?.cancel() }
                    "friend" -> words(rest, 3).let {
                        // A friend line needs an account set beforehand, since the !! throws when
                        // none is. The follow is recorded in both directions.
                        val me = RelationStore.user(TapTapLogin.deviceAccount!!)
                        val friend = RelationStore.user(TapTapAccount(it[0], it[1], it[2], ""))
                        RelationStore.follow(me, friend)
                        RelationStore.follow(friend, me)
                    }
                    "player" -> other(words(rest, 3))?.let { print("  = $it") }
                    "outage" -> TapOnlineBattleRemote.failService()
                    "invite" -> print("  = ${TapTapRelationLite.openUrl(Uri.parse(rest))}")
                    "destroy" -> controller.pause().stop().destroy()
                    "bridge" -> {
                        // The method is matched by name alone among public methods; first() throws
                        // when none matches, and with overloads the first one found is used.
                        val method = bridge.javaClass.methods.first { it.name == rest.substringBefore(' ') }
                        val types = method.parameterTypes
                        // Only non-callback parameters consume words. For example, a method taking
                        // a String, an Int and a callback splits off two words, and the last word
                        // keeps its spaces.
                        val args = words(rest.substringAfter(' ', ""), types.count { it != EngineBridgeCallback::class.java }).iterator()
                        // Arguments are built in parameter order: callback slots get engine, Int
                        // slots parse the next word (throwing on non-numbers), and every other
                        // slot takes the word as a String.
                        method.invoke(bridge, *types.map {
                            when (it) {
                                EngineBridgeCallback::class.java -> engine
                                Int::class.java -> args.next().toInt()
                                else -> args.next()
                            }
                        }.toTypedArray())
                    }
                    else -> {
                        // The plugin method's parameter count decides how many words are split
                        // off, so its last argument may contain spaces; every argument is passed
                        // as a string.
                        val count = plugin.javaClass.methods.first { it.name == verb }.parameterCount
                        godot.call(name, verb, *words(rest, count).toTypedArray())?.let { print("  = $it") }
                    }
                }
            } catch (e: TapOnlineBattleRemote.Refused) {
                // Catching only Refused lets a script show a server refusal and carry on with the
                // next line.
                print("  refused ${e.code}: ${e.message}")
            }
            // Lets posted main-thread work and its callbacks finish before the next line is read.
            settle()
            // nextStartedActivity removes the intent it returns, so each started screen prints
            // once, with its extras shown as a map.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
                print("  screen ${it.component?.shortClassName} ${it.extras?.keySet()?.associateWith { key -> it.extras?.get(key) }}")
            }
        }
    }

    /** Another player's move on the battle server: player <id> <create name|join room|leave|offline|say to text|kick id|inbox|connect>. */
    private fun other(words: List<String>): Any? {
        val player = TapOnlineBattleRemote.player(words[0])
        // The third word is optional and defaults to empty. For say it holds the receiver id, then
        // the text after the first space.
        val arg = words.getOrElse(2) { "" }
        // Only create and inbox return a value to print; every other move yields null. An unknown
        // move throws, and because that exception isn't Refused it fails the run.
        return when (words[1]) {
            "create" -> player.createRoom(RoomConfig(4, "regicide-tap-1", emptyMap(), arg, "{\"v\":1,\"host\":\"${player.id}\",\"open\":true}"))
            "join" -> player.joinRoom(arg).let { null }
            "leave" -> player.leaveRoom().let { null }
            "offline" -> player.goOffline().let { null }
            "say" -> player.sendCustomMessage(arg.substringAfter(' '), 1, listOf(arg.substringBefore(' '))).let { null }
            "kick" -> player.kick(arg).let { null }
            "inbox" -> player.messages
            "connect" -> player.connect().let { null }
            else -> throw IllegalArgumentException("unknown move ${words[1]}")
        }
    }

    /** Runs the main thread's work until [done], or until nothing has been printed for 500 ms (10 s at most). */
    private fun settle(done: () -> Boolean = { false }) {
        // Ten seconds is a hard cap, so a done condition that never holds, or endless output,
        // cannot hang the run.
        val end = System.currentTimeMillis() + 10_000
        var quietSince = System.currentTimeMillis()
        var seen = printed
        // The loop stops at the first of three events: done becomes true, 500 ms pass with no new
        // output, or the deadline is reached. With the default done, a step that prints nothing
        // returns after about 500 ms.
        while (!done() && System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            // New output restarts the quiet window; a line printed at 400 ms pushes the return to
            // 900 ms or later.
            if (printed != seen) {
                seen = printed
                quietSince = System.currentTimeMillis()
            }
        }
    }
}
