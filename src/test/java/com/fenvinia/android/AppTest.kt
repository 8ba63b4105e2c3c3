package com.fenvinia.android

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.fenvinia.android.stubs.FakeAndroidKeyStore
import com.fenvinia.android.stubs.GopApiStub
import com.fenvinia.android.vpn.GopVpnService
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** MainActivity under Robolectric against the API stand-in, with the device stand-ins in place. */
@Config(qualifiers = "w360dp-h720dp")
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val app: android.app.Application = ApplicationProvider.getApplicationContext()
    /**
     * Fetched from the activity on every use, so it is the instance the screen is bound to.
     */
    val vm: GopViewModel get() = ViewModelProvider(rule.activity)[GopViewModel::class.java]
    var service: ServiceController<GopVpnService>? = null
    /** Every config the tunnel's core was handed, in order. */
    val configs = mutableListOf<String>()

    companion object {
        lateinit var api: GopApiStub
        private var accounts = 0

        @BeforeClass @JvmStatic fun startApi() { api = GopApiStub().start() }
        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }

    @Before fun device() {
        FakeAndroidKeyStore.install()
        // null means consent is already granted, so connecting shows no dialog unless a test sets
        // an Intent.
        ShadowVpnService.setPrepareResult(null)
        // The stub lives for the whole class, so leases from earlier tests are dropped.
        api.leases.clear()
        // The screen's clock moves only when until() or tap() advances it.
        rule.mainClock.autoAdvance = false
    }

    @After fun undevice() = FakeAndroidKeyStore.uninstall()

    /** Runs what the app started or stopped on the service, as the system would. */
    fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val start = shadow.nextStartedService
            if (start != null) {
                // One controller is kept across starts, so later start intents reach the same
                // service instance.
                val s = service ?: Robolectric.buildService(GopVpnService::class.java, start).create().also { service = it }
                s.withIntent(start).startCommand(0, 1)
                // A config is recorded only when it differs from the last one, so restarting with
                // the same config counts once.
                s.get().core?.config?.takeIf { it != configs.lastOrNull() }?.let { configs += it }
            } else if (shadow.nextStoppedService != null) {
                service?.destroy()
                service = null
            } else return
        }
    }

    /** Moves the screen's clock and runs what the main thread was handed (viewModelScope's resumptions) until [condition]. */
    fun until(ms: Long = 10_000, condition: () -> Boolean) = rule.waitUntil(ms) {
        // 16 ms a round, about one frame.
        rule.mainClock.advanceTimeBy(16)
        shadowOf(Looper.getMainLooper()).idle()
        runServices()
        condition()
    }

    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String, ms: Long = 10_000) = until(ms) { shows(text) }
    fun tap(text: String) {
        // Waits for an exact-text match; onNodeWithText then fails if more than one node matches.
        until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performClick()
        // autoAdvance is off, so the clock is moved by hand to let the click take effect.
        rule.mainClock.advanceTimeBy(32)
    }
    /**
     * Text fields in screen order: email 0, password 1 and, when registering, code 2.
     */
    fun field(index: Int): SemanticsNodeInteraction = rule.onAllNodes(hasSetTextAction())[index]

    /**
     * The counter plus nanoTime keeps emails distinct within a run and across runs against the
     * same stub.
     */
    fun newEmail() = "user${++accounts}-${System.nanoTime()}@example.com"

    /** Registers through the screens and lands on the home screen. */
    fun registerAndSignIn(email: String = newEmail()): String {
        tap("没有账号？邮箱快捷注册")
        field(0).performTextReplacement(email)
        field(1).performTextReplacement("secret12")
        tap("发送")
        // The hint appears only once the send answer has arrived.
        waitFor("验证码 ")
        val code = Regex("验证码 (\\d{6})").find(vm.codeHint.value)!!.groupValues[1]
        field(2).performTextReplacement(code)
        tap("注册")
        waitFor("全球节点")
        return email
    }
}
