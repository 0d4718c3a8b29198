/*
 * Renders an error-coloured button. When clicked, it writes a fixed default into each of twenty
 * settings states and clears the reset-dialog flag. The caller owns these states, so any
 * composable that reads them recomposes with the defaults right away. The handler only changes
 * these in-memory values and calls no save callback. The defaults last only if the caller later
 * saves them, for example through SaveSettingsAction.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.obsalix.kitchen.data.KdsPurpose
import com.obsalix.kitchen.util.KdsLanguage

@Composable
internal fun ResetDefaultsButton(merchantCode: MutableState<String>, serverUrl: MutableState<String>, soundEnabled: MutableState<Boolean>, hapticsEnabled: MutableState<Boolean>, keepScreenOn: MutableState<Boolean>, isDarkTheme: MutableState<Boolean>, refreshInterval: MutableIntState, language: MutableState<KdsLanguage>, printerType: MutableState<String>, printerUsbDevice: MutableState<String>, printerBtDevice: MutableState<String>, printerIp: MutableState<String>, printerPort: MutableIntState, autoPrintKot: MutableState<Boolean>, paperWidth: MutableState<String>, apkUpdateUrl: MutableState<String>, selectedKitchenId: MutableState<String>, selectedKitchenName: MutableState<String>, kdsPurpose: MutableState<String>, showUnpaidSelfServeTakeAway: MutableState<Boolean>, showResetConfirmDialog: MutableState<Boolean>, content: @Composable RowScope.() -> Unit) {
    // Restores every setting to its default and closes the confirmation dialog
    val onReset: () -> Unit = remember {
        {
            merchantCode.value = "YOUR_MERCHANT_CODE"
            serverUrl.value = "https://api.kitchen.example"
            soundEnabled.value = true
            hapticsEnabled.value = true
            keepScreenOn.value = true
            isDarkTheme.value = false
            // The two numeric settings are MutableIntState, so they are written through intValue
            // rather than value.
            refreshInterval.intValue = 10
            language.value = KdsLanguage.EN
            printerType.value = "USB_ESC_POS"
            printerUsbDevice.value = ""
            printerBtDevice.value = ""
            printerIp.value = ""
            printerPort.intValue = 9100
            autoPrintKot.value = false
            paperWidth.value = "80mm"
            apkUpdateUrl.value = "https://kitchen.example/apps/kds.apk"
            selectedKitchenId.value = ""
            selectedKitchenName.value = "All Kitchens"
            // This state holds a String, so the purpose constant is stored in it directly.
            kdsPurpose.value = KdsPurpose.KITCHEN_CUM_SERVICE
            showUnpaidSelfServeTakeAway.value = false
            // This flag is the only state here that is not a setting. Clearing it in the same
            // handler closes the dialog together with the reset.
            showResetConfirmDialog.value = false
        }
    }
    // The onReset lambda is remembered without keys, so it writes to the state objects passed on
    // the first composition.
    Button(
        onClick = onReset,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        content = content
    )
}
