/*
 * Lists the settings tabs, each with a fixed English title and a Material icon; declaration order
 * sets each entry's ordinal and the iteration order of values().
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.ui.graphics.vector.ImageVector

enum class SettingsTab(val title: String, val icon: ImageVector) {
    GENERAL("General Settings", Icons.Default.Settings),
    KOT_PRINT("KOT Print", Icons.Default.Print),
    UPDATES("Upgrade APK", Icons.Default.SystemUpdate)
}
