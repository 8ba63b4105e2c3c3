package com.fenvinia.android.viewmodel

import com.fenvinia.android.GopViewModel
import com.fenvinia.android.data.GopApiClient

/**
 * A blank code sets an error and returns before isBusy is raised, so no request is sent.
 */
suspend fun verifyJob(email: String, code: String, vm: GopViewModel): Unit = with(vm) {
    // Only the code is checked here. isBlank also catches whitespace, so the trimmed code sent
    // below is never empty.
    if (code.isBlank()) {
        loginError.value = "请输入邮箱验证码"
        return
    }

    isBusy.value = true

    try {
        // Activates the account created when the code was requested, and starts its session.
        api.verify(email, code.trim())
        loginError.value = null
        session.value = true
    } catch (e: GopApiClient.ApiException) {
        loginError.value = e.message ?: "验证失败"
    } catch (e: Exception) {
        loginError.value = "网络异常，请检查连接后重试"
    } finally {
        isBusy.value = false
    }
}
