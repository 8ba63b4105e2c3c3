/*
 * Logs in through vm.api and reports the outcome only through vm's state values. isBusy stays true
 * for the request and is cleared in finally whatever the result.
 */
package com.fenvinia.android.viewmodel

import com.fenvinia.android.GopViewModel
import com.fenvinia.android.data.GopApiClient

suspend fun loginJob(email: String, password: String, vm: GopViewModel): Unit = with(vm) {
    if (email.isBlank() || password.isBlank()) {
        loginError.value = "请输入邮箱和密码"
        return
    }

    isBusy.value = true

    try {
        api.login(email, password)
        loginError.value = null
        session.value = true
    } catch (e: GopApiClient.ApiException) {
        when (e.status) {
            // Status 428 marks an account not yet activated, so registerMode is switched on to let
            // the user request a code.
            428 -> {
                registerMode.value = true
                loginError.value = "该账号尚未激活，请获取验证码完成激活"
            }

            else -> loginError.value = e.message ?: "登录失败"
        }
    } catch (e: Exception) {
        loginError.value = "网络异常，请检查连接后重试"
    } finally {
        isBusy.value = false
    }
}
