/*
 * A screen test calls start first for its id, signs in either directly or through signInWithAFan,
 * makes an SDK call that starts an activity, builds it with open or controller, and then clicks
 * and polls with waitFor. Account ids are a name plus the id, and the client id given to TapTapKit
 * is c plus the id, so each test's users and link scheme differ.
 */
package com.taptap.sdk.relation.lite.ui

import android.app.Activity
import android.os.Looper
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.standin.RelationStore
import com.taptap.sdk.standin.ServerStandIn
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.UUID

/** What the screen tests share: the SDK started against the server stand-in, accounts, waiting, opening. */
object Screens {

    /**
     * Eight characters of a UUID, for example 1a2b3c4d, which make the client id c1a2b3c4d.
     */
    fun start(): String {
        val id = UUID.randomUUID().toString().take(8)
        ServerStandIn.start()
        // The SDK's clock as the last answer set it: another test may have moved the server's.
        TapTime.syncServerTime(ServerStandIn.now)
        TapTapKit.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("c$id", "token", 0))
        TapRelationLiteInternal.onInit()
        return id
    }

    fun account(name: String, id: String) =
        TapTapAccount("open_$name$id", "union_$name$id", name, "http://${ServerStandIn.start()}/avatar/$name.png")

    /** The signed-in account ([me], [mine]) and a fan ([fan], [theirs]) who follows it. */
    data class WithAFan(val me: TapTapAccount, val fan: TapTapAccount, val mine: RelationStore.User, val theirs: RelationStore.User)

    /** Signs "me" in with a fan who has played [playedMillis] and done [done] of [total] achievements. */
    fun signInWithAFan(id: String, playedMillis: Long, done: Int, total: Int): WithAFan {
        val me = account("me", id)
        val fan = account("fan", id)
        val (mine, theirs) = RelationStore.run { user(me) to user(fan) }
        // Only the fan follows, so me sees them as a fan rather than a friend and the screens
        // offer follow.
        RelationStore.follow(theirs, mine)
        theirs.playedMillis = playedMillis; theirs.achievementsDone = done; theirs.achievementsTotal = total
        signIn(me)
        return WithAFan(me, fan, mine, theirs)
    }

    fun signIn(account: TapTapAccount) {
        // Nothing waits for the login callback, so callers rely on the account being signed in
        // when loginWithScopes returns.
        TapTapLogin.deviceAccount = account
        TapTapLogin.loginWithScopes(Robolectric.buildActivity(Activity::class.java).get(), arrayOf("user_friends"),
            object : TapTapCallback<TapTapAccount> {
                override fun onSuccess(result: TapTapAccount) {}
                override fun onFail(exception: TapTapException) {}
            })
    }

    /** Runs the main thread (its clock too) until [done], for at most 10 s. */
    fun waitFor(what: String, done: () -> Boolean) {
        // The 10 s limit is wall time, while each pass also moves the looper clock 20 ms ahead, so
        // delayed tasks come due.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // check throws IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The short sleep gives other threads time between passes.
            Thread.sleep(5)
        }
    }

    /** The activity that the last call started, created and shown. */
    fun <A : Activity> open(type: Class<A>): A = controller(type).get()

    /** The controller of the activity that the last call started, created and shown. */
    fun <A : Activity> controller(type: Class<A>): ActivityController<A> {
        // Takes the first intent still queued, so each call uses up one; with none queued it is
        // null, and reading its component throws NullPointerException.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        // Built from that intent so the activity gets the SDK's extras; setup runs it through
        // create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup()
    }
}
