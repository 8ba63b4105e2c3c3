package com.fenvinia.android.ui

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fenvinia.android.GopViewModel

// Reads and writes of the states LoginScreenColumnContent is given, and its click actions.
internal fun emailOf(email: State<String>) = email.value
internal fun EmailChange(email: MutableState<String>): (String) -> Unit = { email.value = it }
internal fun passwordOf(password: State<String>) = password.value
internal fun PasswordChange(password: MutableState<String>): (String) -> Unit = { password.value = it }
internal fun codeOf(code: State<String>) = code.value
internal fun CodeChange(code: MutableState<String>): (String) -> Unit = { code.value = it }
internal fun cooldownOf(cooldown: State<Int>) = cooldown.value
internal fun codeHintOf(codeHint: State<String>) = codeHint.value
internal fun errorOf(error: State<String?>) = error.value
internal fun busyOf(busy: State<Boolean>) = busy.value
internal fun registerModeOf(registerMode: State<Boolean>) = registerMode.value

internal fun SendCodeClick(view: View, viewModel: GopViewModel, email: State<String>, password: State<String>): () -> Unit = {
    performTap(view)
    viewModel.requestCode(email.value, password.value)
}

// Verifies the code in register mode, logs in otherwise.
internal fun AccentClick(
    view: View, viewModel: GopViewModel, registerMode: State<Boolean>,
    email: State<String>, code: State<String>, password: State<String>,
): () -> Unit = {
    performTap(view)
    if (registerMode.value) viewModel.verify(email.value, code.value) else viewModel.login(email.value, password.value)
}

internal fun RegisterToggle(viewModel: GopViewModel): () -> Unit = { viewModel.toggleMode() }
