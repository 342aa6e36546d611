package com.telveria.march

import androidx.lifecycle.ViewModelProvider
import com.telveria.march.update.AppUpdater

/**
 * Robolectric keeps static fields from one test to the next, where a real start has a new
 * process: clears the two that hold the previous test's Application.
 */
fun freshProcess() {
    listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", AppUpdater::class.java to "instance")
        .forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
}
