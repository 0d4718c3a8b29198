/*
 * Lists the supported display languages with code, label and short code, and maps a string back to
 * an entry.
 */
package com.obsalix.kitchen.util

enum class KdsLanguage(
    val code: String,
    val displayName: String,
    val shortCode: String
) {
    EN("en", "English", "EN"),
    HI("hi", "हिन्दी (Hindi)", "HI"),
    KN("kn", "ಕನ್ನಡ (Kannada)", "KN"),
    TA("ta", "தமிழ் (Tamil)", "TA"),
    MR("mr", "मराठी (Marathi)", "MR"),
    TE("te", "తెలుగు (Telugu)", "TE"),
    /**
     * The short code differs from the code here, so both "de" and "GER" resolve to DE.
     */
    DE("de", "Deutsch (German)", "GER"),
    ES("es", "Español (Spanish)", "ES"),
    FR("fr", "Français (French)", "FR");

    companion object {
        // Matches either the language code or the short code, case-insensitively; falls back to English.
        fun fromCode(code: String?): KdsLanguage {
            // A null code matches no entry and yields EN.
            return entries.find { 
                it.code.equals(code, ignoreCase = true) || 
                it.shortCode.equals(code, ignoreCase = true) 
            } ?: EN
        }
    }
}
