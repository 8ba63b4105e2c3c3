/*
 * Registers the email and password through vm.api, which sends a verification code; the hint shown
 * depends on whether a code is returned.
 */
package com.fenvinia.android.viewmodel

import com.fenvinia.android.GopViewModel
import com.fenvinia.android.data.GopApiClient

suspend fun requestCodeJob(email: String, password: String, vm: GopViewModel): Unit = with(vm) {
    if (email.isBlank() || password.isBlank()) {
        loginError.value = "请先填写邮箱和密码"
        return
    }

    isBusy.value = true

    try {
        val devCode = api.register(email, password)

        // A non-empty returned code goes straight into the hint, while null or empty means it was
        // mailed.
        codeHint.value = if (!devCode.isNullOrEmpty()) {
            "开发模式（未配 SMTP）：验证码 $devCode，生产将发送至邮箱"
        } else {
            "验证码已发送至 $email，10 分钟内有效"
        }

        loginError.value = null
        // The cooldown starts only after a successful send.
        startCodeCooldown()
    } catch (e: GopApiClient.ApiException) {
        loginError.value = when (e.status) {
            409 -> "该邮箱已注册，请直接登录"
            else -> e.message ?: "发送失败，请稍后重试"
        }
    } catch (e: Exception) {
        loginError.value = "网络异常，请稍后重试"
    } finally {
        isBusy.value = false
    }
}
