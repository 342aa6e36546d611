package com.telveria.march.ui

/** Callbacks the UI invokes on its host. */
data class AppActions(
    val call: () -> Unit,
    val toggleText: (Boolean) -> Unit,
    val requestBasePermissions: () -> Unit,
    val share: (text: String) -> Unit,
    val openSettings: () -> Unit = {},
    val tapSend: () -> Unit = {}
)
