package com.fenvinia.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppTest() {
    @Test
    fun loginChecksFieldsPasswordActivationAndTakenEmail() {
        // Only the email is filled, so login has to refuse with the missing-fields message before
        // sending anything.
        field(0).performTextReplacement("nobody@example.com")
        tap("登录")
        waitFor("请输入邮箱和密码")

        val email = registerAndSignIn()
        tap("我的")
        tap("退出登录")
        waitFor("归途创造连接")
        field(0).performTextReplacement(email)
        field(1).performTextReplacement("wrong-password")
        tap("登录")
        waitFor("邮箱或密码错误")

        tap("没有账号？邮箱快捷注册")
        tap("发送")
        waitFor("该邮箱已注册，请直接登录")

        // an account whose code was asked for but never entered: 428 turns to register mode
        val pending = newEmail()
        field(0).performTextReplacement(pending)
        field(1).performTextReplacement("secret12")
        tap("发送")
        waitFor("验证码 ")
        // The typed email and password must survive the switch back, so this login sends the
        // account that was never verified.
        tap("已有账号？返回登录")
        tap("登录")
        waitFor("该账号尚未激活，请获取验证码完成激活")
        assertTrue(vm.registerMode.value)
    }

    @Test
    fun registerSendsCodeThenVerifiesIntoHome() {
        tap("没有账号？邮箱快捷注册")
        field(0).performTextReplacement(newEmail())
        field(1).performTextReplacement("secret12")
        tap("注册")
        waitFor("请输入邮箱验证码")
        tap("发送")
        waitFor("60s")
        // The stub hands the code back in its register answer, and the app shows it in the hint.
        val code = Regex("开发模式（未配 SMTP）：验证码 (\\d{6})").find(vm.codeHint.value)!!.groupValues[1]
        // Any six digits but the real code; swapping 000000 for 111111 keeps the wrong guess from
        // matching by chance.
        field(2).performTextReplacement(if (code == "000000") "111111" else "000000")
        tap("注册")
        waitFor("验证码错误")
        field(2).performTextReplacement(code)
        tap("注册")
        waitFor("全球节点")
        assertTrue(vm.session.value)
    }

    @Test
    fun homeShowsTrialAndNodesAndSelects() {
        registerAndSignIn()
        waitFor("试用剩余 ")
        // A new account gets a 30-minute trial, and the text may already read 29 minutes by the
        // time config loads.
        assertTrue(Regex("试用剩余 (29|30) 分 \\d+ 秒").matches(vm.accessText.value))
        waitFor("东京 01")
        assertTrue(shows("新加坡 01"))
        // Selection starts on node id 1 until another node is tapped.
        assertEquals(1L, vm.selectedId.value)
        tap("新加坡 01")
        assertEquals(2L, vm.selectedId.value)
    }

    @Test
    fun profileRedeemsChecksUpdateAndLogsOut() {
        registerAndSignIn()
        waitFor("东京 01")
        tap("我的")
        tap("兑换")
        waitFor("请输入卡密")
        field(0).performTextReplacement("GOP-30D-A1B2")
        tap("兑换")
        waitFor("兑换成功：订阅 +30 天，订单号 GOP")
        waitFor("订阅有效期至 ")
        // The stub keeps used cards for its whole run, so this card redeems once per test class.
        field(0).performTextReplacement("GOP-30D-A1B2")
        tap("兑换")
        waitFor("该卡密已被使用")

        tap("检查更新")
        waitFor("已是最新版本 v1.0.0")
        // The stub is shared by the class, so the finally puts the minimum back for the tests that
        // follow.
        api.minVersion = "1.2.0"
        try {
            tap("检查更新")
            waitFor("发现新版本 v1.2.0（当前 v1.0.0）")
        } finally {
            api.minVersion = "1.0.0"
        }

        tap("退出登录")
        waitFor("已退出登录")
        waitFor("归途创造连接")
        assertFalse(vm.session.value)
        assertEquals("", vm.cardCode.value)
        // Logout must also empty both login fields, not only the card code.
        assertEquals(listOf("", ""), (0..1).map { field(it).fetchSemanticsNode().config[SemanticsProperties.EditableText].text })
    }
}
