/*
 * Runs TapTapCompliance end to end under Robolectric against ServerStandIn, with ComplianceRoutes
 * registering identities, counting heartbeats and setting the server clock. setUp starts the
 * server, builds a set-up activity, initialises the SDK with compliance options and appends every
 * callback code to codes. tearDown exits compliance, logs out and restores the clock offset, the
 * synced time and the heartbeat interval, so each test starts from the same state. The SDK answers
 * asynchronously, so tests wait with awaitUntil, which idles the main looper until a condition
 * holds or ten seconds pass.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.standin.ComplianceRoutes
import com.taptap.sdk.standin.ServerStandIn
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class TapTapComplianceTest {

    private val codes = mutableListOf<Int>()
    private lateinit var activity: Activity
    /**
     * The date is taken in the Asia/Shanghai zone, so near midnight it can differ from the
     * machine's local date.
     */
    private val today get() = LocalDate.now(ZoneId.of("Asia/Shanghai"))

    @Before
    fun setUp() {
        ServerStandIn.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TapTapSdk.init(activity, TapTapSdkOptions("client-id", "client-token", 0), TapTapComplianceOptions(true, false))
        TapTapCompliance.registerComplianceCallback { code, _ -> codes += code }
    }

    @After
    fun tearDown() {
        TapTapCompliance.exit()
        TapTapLogin.logout()
        ServerStandIn.clockOffsetMillis = 0
        TapTime.syncServerTime(ServerStandIn.now)
        ComplianceRoutes.heartbeatIntervalSeconds = 60
    }

    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Idling the main looper runs posted callbacks and dialog work. The short sleep gives
            // background threads time to finish their requests.
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Registers userId as verified, with an ID number produced by idNumberBornOn for the given
     * birth date.
     */
    private fun verify(userId: String, birth: LocalDate) =
        ComplianceRoutes.verifyIdentity(userId, "Test User", ComplianceRoutes.idNumberBornOn(birth))

    private fun <T> await(call: (TapTapCallback<T>) -> Unit): T {
        var answer: T? = null
        call(object : TapTapCallback<T> {
            override fun onSuccess(result: T) { answer = result }
            // A failure throws from inside the callback instead of setting answer. If that throw
            // never reaches the test, awaitUntil fails after ten seconds.
            override fun onFail(exception: TapTapException) = throw exception
        })
        // null means no answer yet, so a success whose result is null could never be told apart
        // and would time out.
        awaitUntil { answer != null }
        return answer!!
    }

    @Test
    fun verifiedAdultSignedInWithTapTapMayPlay() {
        verify("tap-adult", LocalDate.of(1990, 5, 1))
        TapTapLogin.deviceAccount = TapTapAccount("tap-adult", null, "Adult", null)
        TapTapLogin.loginWithScopes(activity, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {}
            override fun onFail(exception: TapTapException) {}
        })
        // The game's own user id has no record, so only the TapTap-token route finds the identity.
        TapTapCompliance.startup(activity, "game-user-of-tap-adult")
        // Waits for the first compliance code, then expects exactly one, 500.
        awaitUntil { codes.isNotEmpty() }
        assertEquals(listOf(500), codes)
    }

    @Test
    fun minorOutsideThePlayHoursHasNoTimeLeft() {
        // The server clock is moved to 10:00 on a Monday. A minor born in 2012 gets code 1050 at
        // that time.
        ComplianceRoutes.setServerTime(LocalDateTime.of(2025, 6, 2, 10, 0)) // a Monday
        verify("minor", LocalDate.of(2012, 1, 1))
        TapTapCompliance.startup(activity, "minor")
        awaitUntil { codes.isNotEmpty() }
        assertEquals(listOf(1050), codes)
    }

    @Test
    fun unverifiedUserGetsTheFormWhichKeepsARefusedNumber() {
        TapTapCompliance.startup(activity, "newcomer")
        // Startup for a user with no record opens the identity form as a dialog.
        awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val form = ShadowDialog.getLatestDialog()
        fun submit(idNumber: String) {
            form.findViewById<EditText>(R.id.tap_compliance_name)!!.setText("New Comer")
            form.findViewById<EditText>(R.id.tap_compliance_id_number)!!.setText(idNumber)
            form.findViewById<View>(R.id.tap_compliance_submit)!!.performClick()
        }
        // The first number is refused: the error view turns visible and the dialog stays open, so
        // the same form is filled again.
        submit("110101199001011230")
        val error = form.findViewById<TextView>(R.id.tap_compliance_error)!!
        awaitUntil { error.visibility == View.VISIBLE }
        assertTrue(form.isShowing)
        // An ID number for 1990 is accepted, the callback reports 500 and the form closes.
        submit(ComplianceRoutes.idNumberBornOn(LocalDate.of(1990, 1, 1)))
        awaitUntil { codes.isNotEmpty() }
        assertEquals(listOf(500), codes)
        assertTrue(!form.isShowing)
    }

    @Test
    fun exitStopsTheHeartbeats() {
        // A one-second interval lets two heartbeats arrive within the ten-second wait.
        ComplianceRoutes.heartbeatIntervalSeconds = 1
        verify("leaver", LocalDate.of(1985, 3, 3))
        TapTapCompliance.startup(activity, "leaver")
        awaitUntil { ComplianceRoutes.heartbeats("leaver") >= 2 }
        TapTapCompliance.exit()
        // A heartbeat already inside its request may still land: wait until the count holds over an interval.
        var sent = ComplianceRoutes.heartbeats("leaver")
        // Each check sleeps a second and compares the count with the previous one. It succeeds
        // only after a full interval passes with no new heartbeat.
        awaitUntil { Thread.sleep(1000); ComplianceRoutes.heartbeats("leaver").let { beats -> (beats == sent).also { sent = beats } } }
        // Two more seconds must then pass without the count moving.
        Thread.sleep(2000)
        assertEquals(sent, ComplianceRoutes.heartbeats("leaver"))
    }

    @Test
    fun paymentsAnswerByTheMonthlyTotalOfASixteenYearOld() {
        // Born sixteen years and one day ago, the payer turned sixteen yesterday.
        verify("payer", today.minusYears(16).minusDays(1))
        TapTapCompliance.startup(activity, "payer")
        awaitUntil { codes.isNotEmpty() }
        // A single 9000 payment is allowed at first. After four payments of 9000, 36000 in all,
        // the same check is refused.
        assertTrue(await<CheckPaymentResult> { TapTapCompliance.checkPayment(9000, it) }.status)
        repeat(4) { await<JsonElement> { TapTapCompliance.submitPayment(9000, it) } }
        assertTrue(!await<CheckPaymentResult> { TapTapCompliance.checkPayment(9000, it) }.status)
    }
}
