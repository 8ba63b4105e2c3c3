package com.fenvinia.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.fenvinia.android.data.GopApiClient
import com.fenvinia.android.stubs.GopApiStub
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The base address is the app's api_base_url string resource, looked up by name at run time.
     */
    private fun client() = GopApiClient(app, app.getString(app.resources.getIdentifier("api_base_url", "string", app.packageName)))
    private fun email() = "client-${System.nanoTime()}@example.com"

    /**
     * Runs a call that must fail, checks the HTTP status carried by ApiException, and returns the
     * server's message.
     */
    private fun failure(status: Int, call: suspend () -> Unit): String? = runBlocking {
        try {
            call()
            // fail throws AssertionError, which the ApiException catch below does not take, so a
            // call that succeeds fails the test.
            fail("expected $status")
            null
        } catch (e: GopApiClient.ApiException) {
            assertEquals(status, e.status)
            e.message
        }
    }

    companion object {
        lateinit var api: GopApiStub
        @BeforeClass @JvmStatic fun startApi() { api = GopApiStub().start() }
        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }

    @Test
    fun refusalsCarryStatusAndTheServersMessage() {
        val c = client()
        val email = email()
        assertEquals("邮箱或密码错误", failure(401) { c.login(email, "secret12") })
        // register returns the code here because the stub puts it in its answer.
        val code = runBlocking { c.register(email, "secret12") }!!
        assertEquals("账号尚未激活", failure(428) { c.login(email, "secret12") })
        assertEquals("验证码错误", failure(400) { c.verify(email, if (code == "000000") "111111" else "000000") })
        runBlocking { c.verify(email, code) }
        assertEquals("该邮箱已注册", failure(409) { c.register(email, "secret12") })

        // Verifying with trialSeconds at 0 ends the new account's trial at once; c then holds that
        // account's session, so connect gets 402.
        api.trialSeconds = 0
        try {
            val ended = email()
            runBlocking { c.verify(ended, c.register(ended, "secret12")!!) }
        } finally {
            api.trialSeconds = 30 * 60L
        }
        assertEquals("试用已结束，请兑换订阅", failure(402) { c.connect(1, "hy2", null) })
        assertEquals("卡密无效", failure(404) { c.redeemCard("NO-SUCH-CARD") })
    }

    @Test
    fun sessionSurvivesANewClientUntilLogout() {
        val email = email()
        // A second client built afterwards must find the session this one stored.
        runBlocking { client().run { verify(email, register(email, "secret12")!!) } }
        val again = client()
        assertTrue(again.hasSession)
        assertEquals("trial", runBlocking { again.getConfig() }.access.access)
        runBlocking { again.logout() }
        assertFalse(client().hasSession)
        // After logout no session is left, so config is refused with 401.
        failure(401) { client().getConfig() }
    }
}
