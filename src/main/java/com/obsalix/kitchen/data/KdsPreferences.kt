/*
 * Wraps one private SharedPreferences file in typed properties: each getter reads its key on every
 * access and each setter writes with apply(), so nothing is cached in this object. Reads supply
 * defaults when a key is missing, and several getters also repair stored values: a blank server
 * address reverts to the default, unknown printer types become USB, and update links with the old
 * release path are replaced. Setters trim most text fields and clamp the refresh interval, so a
 * value read back can differ from the one passed in. The auth address is derived from the server
 * address and is not stored.
 */
package com.obsalix.kitchen.data

import android.content.Context
import android.content.SharedPreferences
import com.obsalix.kitchen.util.KdsLanguage

/**
 * Persists KDS configuration and staff auth tokens.
 * Uses SharedPreferences with a dedicated file name "kitchen_kds_prefs".
 */
class KdsPreferences(context: Context) {

    /**
     * Opened in MODE_PRIVATE under a fixed file name, and every property below goes through this
     * single instance.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("kitchen_kds_prefs", Context.MODE_PRIVATE)

    /**
     * These key strings are the persisted names, so renaming one leaves any value saved under the
     * old name unreachable on existing devices.
     */
    companion object {
        private const val KEY_STAFF_TOKEN = "staff_token"
        private const val KEY_STAFF_ID = "staff_id"
        private const val KEY_STAFF_NAME = "staff_name"
        private const val KEY_STAFF_ROLE = "staff_role"
        private const val KEY_STAFF_PERMISSIONS = "staff_permissions"
        private const val KEY_STAFF_ROLE_PERMISSIONS = "staff_role_permissions"
        private const val KEY_DARK_THEME = "is_dark_theme"
        private const val KEY_KDS_PURPOSE = "kds_purpose"
        private const val KEY_SELECTED_KITCHEN_ID = "selected_kitchen_id"
        private const val KEY_SELECTED_KITCHEN_NAME = "selected_kitchen_name"
        private const val KEY_HIDE_READY_ITEMS = "hide_ready_items"
        private const val KEY_SHOW_SERVED_ITEMS = "show_served_items"
        private const val KEY_SHOW_UNPAID_SELF_SERVE_TAKEAWAY = "show_unpaid_self_serve_takeaway"

        private const val KEY_MERCHANT_CODE = "merchant_code"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_SOUND_ENABLED = "sound_enabled"
        private const val KEY_HAPTICS_ENABLED = "haptics_enabled"
        private const val KEY_REFRESH_INTERVAL = "refresh_interval_sec"
        private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
        private const val KEY_LANGUAGE = "selected_language"
        private const val KEY_PRINTER_TYPE = "printer_type"
        private const val KEY_PRINTER_USB_DEVICE = "printer_usb_device"
        private const val KEY_PRINTER_BT_DEVICE = "printer_bt_device"
        private const val KEY_PRINTER_IP = "printer_ip"
        private const val KEY_PRINTER_PORT = "printer_port"
        private const val KEY_AUTO_PRINT_KOT = "auto_print_kot"
        private const val KEY_PAPER_WIDTH = "paper_width"
        private const val KEY_APK_UPDATE_URL = "apk_update_url"

        // Used by serverUrl when nothing or a blank value is stored, and through that getter it
        // also feeds authBaseUrl.
        const val DEFAULT_SERVER_URL = "https://menuapi.vendor.example"
        const val DEFAULT_MERCHANT_CODE = ""
        // Returned by apkUpdateUrl whenever the saved link is blank or contains the old release
        // path.
        const val DEFAULT_APK_UPDATE_URL = "https://vendor.example/apps/kds.apk"
    }

    /**
     * Computed on each read from serverUrl by replacing every "menuapi." substring with
     * "authapi.". If the configured address lacks that substring, the auth base is the same as the
     * server address.
     */
    val authBaseUrl: String
        get() = serverUrl.replace("menuapi.", "authapi.")

    // Staff
    var staffToken: String
        get() = prefs.getString(KEY_STAFF_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_STAFF_TOKEN, value).apply()

    /**
     * Like the other staff fields, an unset key reads back as an empty string, never null.
     */
    var staffId: String
        get() = prefs.getString(KEY_STAFF_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_STAFF_ID, value).apply()

    var staffName: String
        get() = prefs.getString(KEY_STAFF_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_STAFF_NAME, value).apply()

    var staffRole: String
        get() = prefs.getString(KEY_STAFF_ROLE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_STAFF_ROLE, value).apply()

    /**
     * Kept as one opaque string; this class neither splits nor validates it.
     */
    var staffPermissions: String
        get() = prefs.getString(KEY_STAFF_PERMISSIONS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_STAFF_PERMISSIONS, value).apply()

    var staffRolePermissions: String
        get() = prefs.getString(KEY_STAFF_ROLE_PERMISSIONS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_STAFF_ROLE_PERMISSIONS, value).apply()

    var isDarkTheme: Boolean
        get() = prefs.getBoolean(KEY_DARK_THEME, false)
        set(value) = prefs.edit().putBoolean(KEY_DARK_THEME, value).apply()

    // Server Config
    var merchantCode: String
        get() = prefs.getString(KEY_MERCHANT_CODE, DEFAULT_MERCHANT_CODE)
            ?.takeIf { it.isNotBlank() } ?: DEFAULT_MERCHANT_CODE
        set(value) = prefs.edit().putString(KEY_MERCHANT_CODE, value.trim()).apply()

    // The stored address is normalized on both read and write
    var serverUrl: String
        get() = (prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL)
            .ifBlank { DEFAULT_SERVER_URL }
            .replace("apps", "menuapi")
            .trimEnd(*charArrayOf())
        set(value) {
            // Each occurrence of "apps" anywhere in the value, host included, becomes "menuapi"
            // before saving. The getter repeats the same rewrite, so values stored earlier read
            // back in the same form.
            val normalized = value
                .replace("apps", "menuapi")
                .trimEnd(*charArrayOf())
            prefs.edit().putString(KEY_SERVER_URL, normalized).apply()
        }

    var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_SOUND_ENABLED, value).apply()

    var hapticsEnabled: Boolean
        get() = prefs.getBoolean(KEY_HAPTICS_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_HAPTICS_ENABLED, value).apply()

    /**
     * Writes are clamped to 3..60 seconds, so 1 is saved as 3 and 120 as 60. The default of 10
     * applies only when the key is unset.
     */
    var refreshIntervalSec: Int
        get() = prefs.getInt(KEY_REFRESH_INTERVAL, 10)
        set(value) = prefs.edit().putInt(KEY_REFRESH_INTERVAL, value.coerceIn(3, 60)).apply()

    var keepScreenOn: Boolean
        get() = prefs.getBoolean(KEY_KEEP_SCREEN_ON, true)
        set(value) = prefs.edit().putBoolean(KEY_KEEP_SCREEN_ON, value).apply()

    /**
     * Saves the language's code; when nothing is stored, an empty string is passed to
     * KdsLanguage.fromCode, which maps it to a language.
     */
    var selectedLanguage: KdsLanguage
        get() = KdsLanguage.fromCode(prefs.getString(KEY_LANGUAGE, ""))
        set(value) = prefs.edit().putString(KEY_LANGUAGE, value.code).apply()

    // ─── Printer ────────────────────────────────────────────────────────────

    // Unknown stored types fall back to USB
    var printerType: String
        get() = when (val type = prefs.getString(KEY_PRINTER_TYPE, "USB_ESC_POS") ?: "USB_ESC_POS") {
            "NETWORK_ESC_POS", "BLUETOOTH_ESC_POS" -> type
            else -> "USB_ESC_POS"
        }
        set(value) = prefs.edit().putString(KEY_PRINTER_TYPE, value).apply()

    /**
     * The device identifiers and the IP are trimmed on write, so surrounding whitespace from input
     * is never saved.
     */
    var printerUsbDevice: String
        get() = prefs.getString(KEY_PRINTER_USB_DEVICE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PRINTER_USB_DEVICE, value.trim()).apply()

    var printerBtDevice: String
        get() = prefs.getString(KEY_PRINTER_BT_DEVICE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PRINTER_BT_DEVICE, value.trim()).apply()

    var printerIp: String
        get() = prefs.getString(KEY_PRINTER_IP, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PRINTER_IP, value.trim()).apply()

    /**
     * Defaults to 9100 when unset, and unlike refreshIntervalSec, writes are not range-checked.
     */
    var printerPort: Int
        get() = prefs.getInt(KEY_PRINTER_PORT, 9100)
        set(value) = prefs.edit().putInt(KEY_PRINTER_PORT, value).apply()

    var autoPrintKot: Boolean
        get() = prefs.getBoolean(KEY_AUTO_PRINT_KOT, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_PRINT_KOT, value).apply()

    /**
     * The setter stores the value as given, without the trimming the other printer fields apply.
     */
    var paperWidth: String
        get() = prefs.getString(KEY_PAPER_WIDTH, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PAPER_WIDTH, value).apply()

    var apkUpdateUrl: String
        get() {
            // orEmpty covers a null result, and trim makes a whitespace-only value count as blank.
            val saved = prefs.getString(KEY_APK_UPDATE_URL, DEFAULT_APK_UPDATE_URL).orEmpty().trim()
            // A saved link with this path is never returned; the default is substituted on each
            // read, while the stored value itself stays unchanged.
            val brokenOldUrl = saved.contains("/downloads/app-release.apk")
            return if (saved.isBlank() || brokenOldUrl) DEFAULT_APK_UPDATE_URL else saved
        }
        set(value) = prefs.edit().putString(KEY_APK_UPDATE_URL, value.trim()).apply()

    var selectedKitchenId: String
        get() = prefs.getString(KEY_SELECTED_KITCHEN_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SELECTED_KITCHEN_ID, value.trim()).apply()

    /**
     * Reads "All Kitchens" when unset. It is stored apart from selectedKitchenId, and setting one
     * does not update the other.
     */
    var selectedKitchenName: String
        get() = prefs.getString(KEY_SELECTED_KITCHEN_NAME, "All Kitchens") ?: "All Kitchens"
        set(value) = prefs.edit().putString(KEY_SELECTED_KITCHEN_NAME, value.trim()).apply()

    // Display Filters
    var hideReadyItems: Boolean
        get() = prefs.getBoolean(KEY_HIDE_READY_ITEMS, false)
        set(value) = prefs.edit().putBoolean(KEY_HIDE_READY_ITEMS, value).apply()

    var showServedItems: Boolean
        get() = prefs.getBoolean(KEY_SHOW_SERVED_ITEMS, false)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_SERVED_ITEMS, value).apply()

    /**
     * Defaults to KdsPurpose.KITCHEN_CUM_SERVICE, and the setter accepts any string, not only the
     * KdsPurpose constants.
     */
    var kdsPurpose: String
        get() = prefs.getString(KEY_KDS_PURPOSE, KdsPurpose.KITCHEN_CUM_SERVICE) ?: KdsPurpose.KITCHEN_CUM_SERVICE
        set(value) = prefs.edit().putString(KEY_KDS_PURPOSE, value).apply()

    var showUnpaidSelfServeTakeAway: Boolean
        get() = prefs.getBoolean(KEY_SHOW_UNPAID_SELF_SERVE_TAKEAWAY, false)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_UNPAID_SELF_SERVE_TAKEAWAY, value).apply()

    val isDemoMode: Boolean
        get() = false

}
