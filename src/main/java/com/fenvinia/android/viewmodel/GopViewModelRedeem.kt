/*
 * Redeems a trimmed card code through vm.api and reports the result in profileMsg, with redeemBusy
 * raised only around the request.
 */
package com.fenvinia.android.viewmodel

import com.fenvinia.android.GopViewModel
import com.fenvinia.android.data.GopApiClient

suspend fun redeemJob(code: String, vm: GopViewModel): Unit = with(vm) {
    val c = code.trim()
    if (c.isEmpty()) {
        profileMsg.value = "请输入卡密"
        return
    }

    redeemBusy.value = true

    try {
        val r = api.redeemCard(c)
        // Days take priority: days 30 gives "订阅 +30 天", and months are shown only when days is
        // zero or below.
        val duration = if (r.days > 0) {
            "订阅 +${r.days} 天"
        } else {
            "订阅 +${r.months} 个月"
        }

        profileMsg.value = "兑换成功：$duration，订单号 ${r.orderNo}"
        cardCode.value = ""
        loadConfig()
    } catch (e: GopApiClient.ApiException) {
        profileMsg.value = e.message ?: "兑换失败"
    } catch (e: Exception) {
        profileMsg.value = "网络异常，请重试"
    } finally {
        redeemBusy.value = false
    }
}
