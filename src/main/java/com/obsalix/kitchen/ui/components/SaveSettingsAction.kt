/*
 * A click handler that reads the current value of each of twenty settings states and passes them
 * all in one call to a save callback supplied by the caller. The values are read when invoke runs,
 * not when the object is built, so edits made after construction are included. The reset-dialog
 * flag is not passed, so saving leaves it unchanged.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obsalix.kitchen.util.KdsLanguage

internal class SaveSettingsAction(
    private val onSave: (String, String, Boolean, Boolean, Boolean, Boolean, Int, KdsLanguage, String, String, String, String, Int, Boolean, String, String, String, String, String, Boolean) -> Unit,
    private val merchantCode: MutableState<String>,
    private val serverUrl: MutableState<String>,
    private val soundEnabled: MutableState<Boolean>,
    private val hapticsEnabled: MutableState<Boolean>,
    private val keepScreenOn: MutableState<Boolean>,
    private val isDarkTheme: MutableState<Boolean>,
    private val refreshInterval: MutableIntState,
    private val language: MutableState<KdsLanguage>,
    private val printerType: MutableState<String>,
    private val printerUsbDevice: MutableState<String>,
    private val printerBtDevice: MutableState<String>,
    private val printerIp: MutableState<String>,
    private val printerPort: MutableIntState,
    private val autoPrintKot: MutableState<Boolean>,
    private val paperWidth: MutableState<String>,
    private val apkUpdateUrl: MutableState<String>,
    private val selectedKitchenId: MutableState<String>,
    private val selectedKitchenName: MutableState<String>,
    private val kdsPurpose: MutableState<String>,
    private val showUnpaidSelfServeTakeAway: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // The arguments are positional and must follow the parameter order of onSave. Neighbouring
        // parameters of the same type, such as the four printer Strings or the last five Strings,
        // would still compile if swapped, and values would silently be saved into the wrong
        // settings.
        onSave(merchantCode.value, serverUrl.value, soundEnabled.value, hapticsEnabled.value, keepScreenOn.value, isDarkTheme.value, refreshInterval.intValue, language.value, printerType.value, printerUsbDevice.value, printerBtDevice.value, printerIp.value, printerPort.intValue, autoPrintKot.value, paperWidth.value, apkUpdateUrl.value, selectedKitchenId.value, selectedKitchenName.value, kdsPurpose.value, showUnpaidSelfServeTakeAway.value)
    }
}
