/*
 * Maps a fixed KdsLanguage to display text for a kitchen screen. Each property is a getter whose
 * when expression picks a hard-coded literal for the language given at construction. Nothing is
 * cached, so every read runs the when again, which only returns a constant. No branch has an else,
 * so the compiler requires every KdsLanguage value to be covered, and adding a language means
 * adding a branch to every property here.
 */
package com.obsalix.kitchen.util

/**
 * The language is private and immutable, so every getter on one instance answers in the same
 * language for the instance's whole life, and a different language needs a new KdsStrings.
 */
class KdsStrings(private val language: KdsLanguage) {

    val ordersSummary: String
        get() = when (language) {
            KdsLanguage.EN -> "ORDERS SUMMARY"
            KdsLanguage.HI, KdsLanguage.MR -> "ऑर्डर सारांश"
            KdsLanguage.KN -> "ಆರ್ಡರ್ ಸಾರಾಂಶ"
            KdsLanguage.TE -> "ఆర్డర్ సారాంశం"
            KdsLanguage.TA -> "ஆர்டர்கள் சுருக்கம்"
            KdsLanguage.FR -> "RÉSUMÉ DES COMMANDES"
            KdsLanguage.ES -> "RESUMEN DE PEDIDOS"
            KdsLanguage.DE -> "BESTELLÜBERSICHT"
        }

    val tokensTable: String
        get() = when (language) {
            KdsLanguage.EN -> "TOKENS / TABLE"
            KdsLanguage.HI, KdsLanguage.MR -> "टोकन / टेबल"
            KdsLanguage.KN -> "ಟೋಕನ್ / ಟೇಬಲ್"
            KdsLanguage.TE -> "టోకెన్లు / టేబుల్"
            KdsLanguage.TA -> "டோக்கன் / மேஜை"
            KdsLanguage.FR -> "JETONS / TABLE"
            KdsLanguage.ES -> "FICHAS / MESA"
            KdsLanguage.DE -> "TOKENS / TISCHE"
        }

    val allItemsReady: String
        get() = when (language) {
            KdsLanguage.EN -> "ALL ITEMS READY"
            KdsLanguage.HI -> "सभी आइटम तैयार हैं"
            KdsLanguage.KN -> "ಎಲ್ಲಾ ಐಟಂ ಸಿದ್ಧವಾಗಿದೆ"
            KdsLanguage.TE -> "అన్ని వస్తువులు సిద్ధమయ్యాయి"
            KdsLanguage.TA -> "அனைத்து பொருட்களும் தயார்"
            KdsLanguage.MR -> "सर्व आयटम तयार आहेत"
            KdsLanguage.FR -> "TOUS LES ARTICLES PRÊTS"
            KdsLanguage.ES -> "TODOS LOS ARTÍCULOS LISTOS"
            KdsLanguage.DE -> "ALLE ARTIKEL BEREIT"
        }

    val printKot: String
        get() = when (language) {
            KdsLanguage.EN -> "PRINT KOT"
            KdsLanguage.HI -> "KOT प्रिंट करें"
            KdsLanguage.KN -> "KOT ಮುದ್ರಿಸಿ"
            KdsLanguage.TE -> "KOT ప్రింట్ చేయండి"
            KdsLanguage.TA -> "KOT அச்சிடு"
            KdsLanguage.MR -> "KOT प्रिंट करा"
            KdsLanguage.FR -> "IMPRIMER KOT"
            KdsLanguage.ES -> "IMPRIMIR KOT"
            KdsLanguage.DE -> "KOT DRUCKEN"
        }

    val allTickets: String
        get() = when (language) {
            KdsLanguage.EN -> "All Tickets"
            KdsLanguage.HI -> "सभी टिकट"
            KdsLanguage.KN -> "ಎಲ್ಲಾ ಟಿಕೆಟ್‌ಗಳು"
            KdsLanguage.TE -> "అన్ని టిక్కెట్లు"
            KdsLanguage.TA -> "அனைத்து டிக்கெட்டுகள்"
            KdsLanguage.MR -> "सर्व तिकिटे"
            KdsLanguage.FR -> "Tous les Tickets"
            KdsLanguage.ES -> "Todos los Pedidos"
            KdsLanguage.DE -> "Alle Tickets"
        }

    val eatIn: String
        get() = when (language) {
            KdsLanguage.EN -> "Self Serve"
            KdsLanguage.HI -> "सेल्फ सर्व"
            KdsLanguage.KN -> "ಸೆಲ್ಫ್ ಸರ್ವ್"
            KdsLanguage.TE -> "సెల్ఫ్ సర్వ్"
            KdsLanguage.TA -> "சுய சேவை"
            KdsLanguage.MR -> "सेल्फ सर्व्ह"
            KdsLanguage.FR -> "Libre-Service"
            KdsLanguage.ES -> "Autoservicio"
            KdsLanguage.DE -> "Selbstbedienung"
        }

    val takeAway: String
        get() = when (language) {
            KdsLanguage.EN -> "Take Away"
            KdsLanguage.HI -> "टेक अवे"
            KdsLanguage.KN -> "ಟೇಕ್ ಅವೇ"
            KdsLanguage.TE -> "టేక్ అవే"
            KdsLanguage.TA -> "பார்சல்"
            KdsLanguage.MR -> "पार्सल / टेक अवे"
            KdsLanguage.FR -> "À Emporter"
            KdsLanguage.ES -> "Para Llevar"
            KdsLanguage.DE -> "Mitnehmen"
        }

    val tableOrder: String
        get() = when (language) {
            KdsLanguage.EN -> "Table Order"
            KdsLanguage.HI -> "टेबल ऑर्डर"
            KdsLanguage.KN -> "ಟೇಬಲ್ ಆರ್ಡರ್"
            KdsLanguage.TE -> "టేబుల్ ఆర్డర్"
            KdsLanguage.TA -> "மேஜை ஆர்டர்"
            KdsLanguage.MR -> "टेबल ऑर्डर"
            KdsLanguage.FR -> "Commande Table"
            KdsLanguage.ES -> "Pedido de Mesa"
            KdsLanguage.DE -> "Tischbestellung"
        }

    val delivery: String
        get() = when (language) {
            KdsLanguage.EN -> "Delivery"
            KdsLanguage.HI -> "डिलीवरी"
            KdsLanguage.KN -> "ಡೆಲಿವರಿ"
            KdsLanguage.TE -> "డెలివరీ"
            KdsLanguage.TA -> "டெலிவரி"
            KdsLanguage.MR -> "डिलिव्हरी"
            KdsLanguage.FR -> "Livraison"
            KdsLanguage.ES -> "Entrega"
            KdsLanguage.DE -> "Lieferung"
        }

    val rushTickets: String
        get() = when (language) {
            KdsLanguage.EN -> "RUSH TICKETS (>10m)"
            KdsLanguage.HI -> "जरूरी टिकट (>10 मिनट)"
            KdsLanguage.KN -> "ತುರ್ತು ಟಿಕೆಟ್‌ಗಳು (>10ನಿಮಿ)"
            KdsLanguage.TE -> "అత్యవసర టిక్కెట్లు (>10ని)"
            KdsLanguage.TA -> "அவசர டிக்கெட்டுகள் (>10நிமி)"
            KdsLanguage.MR -> "तातडीची तिकिटे (>10मि)"
            KdsLanguage.FR -> "COMMANDES URGENTES (>10m)"
            KdsLanguage.ES -> "TICKETS URGENTES (>10m)"
            KdsLanguage.DE -> "EILAUFTRÄGE (>10m)"
        }

    val allCaughtUp: String
        get() = when (language) {
            KdsLanguage.EN -> "All Caught Up!"
            KdsLanguage.HI -> "सब पूरा हो गया!"
            KdsLanguage.KN -> "ಎಲ್ಲಾ ಮುಗಿದಿದೆ!"
            KdsLanguage.TE -> "అన్నీ పూర్తయ్యాయి!"
            KdsLanguage.TA -> "அனைத்தும் முடிந்தது!"
            KdsLanguage.MR -> "सर्व पूर्ण झाले!"
            KdsLanguage.FR -> "Tout est prêt!"
            KdsLanguage.ES -> "¡Todo al día!"
            KdsLanguage.DE -> "Alles erledigt!"
        }

    val noPendingTickets: String
        get() = when (language) {
            KdsLanguage.EN -> "No active kitchen tickets. New orders will appear here automatically."
            KdsLanguage.HI -> "कोई लंबित टिकट नहीं है। नए ऑर्डर अपने आप यहाँ दिखेंगे।"
            KdsLanguage.KN -> "ಯಾವುದೇ ಸಕ್ರಿಯ ಟಿಕೆಟ್‌ಗಳಿಲ್ಲ. ಹೊಸ ಆರ್ಡರ್‌ಗಳು ತಂತಾನೇ ಕಾಣಿಸುತ್ತವೆ."
            KdsLanguage.TA -> "செயலில் உள்ள டிக்கெட்டுகள் எதுவும் இல்லை. புதிய ஆர்டர்கள் தானாகவே தோன்றும்."
            KdsLanguage.MR -> "कोणतेही प्रलंबित तिकीट नाही. नवीन ऑर्डर्स आपोआप दिसतील."
            KdsLanguage.TE -> "యాక్టివ్ కిచెన్ టిక్కెట్‌లు లేవు. కొత్త ఆర్డర్‌లు స్వయంచాలకంగా కనిపిస్తాయి."
            KdsLanguage.FR -> "Aucun ticket en cuisine. Les nouvelles commandes apparaîtront automatiquement."
            KdsLanguage.ES -> "No hay pedidos pendientes. Los nuevos pedidos aparecerán automáticamente."
            KdsLanguage.DE -> "Keine aktiven Küchentickets. Neue Bestellungen erscheinen automatisch."
        }

    val settings: String
        get() = when (language) {
            KdsLanguage.EN -> "Settings"
            KdsLanguage.HI -> "सेटिंग्स"
            KdsLanguage.KN -> "ಸೆಟ್ಟಿಂಗ್ಸ್"
            KdsLanguage.TE -> "సెట్టింగులు"
            KdsLanguage.TA -> "அமைப்புகள்"
            KdsLanguage.MR -> "सेटिंग्ज"
            KdsLanguage.FR -> "Paramètres"
            KdsLanguage.ES -> "Configuración"
            KdsLanguage.DE -> "Einstellungen"
        }

    val baseApi: String
        get() = when (language) {
            KdsLanguage.EN -> "Base API (Server URL)"
            KdsLanguage.HI -> "बेस एपीआई (सर्वर URL)"
            KdsLanguage.KN -> "ಬೇಸ್ API (ಸರ್ವರ್ URL)"
            KdsLanguage.TE -> "బేస్ API (సర్వర్ URL)"
            KdsLanguage.TA -> "அடிப்படை API (சர்வர் URL)"
            KdsLanguage.MR -> "बेस API (सर्व्हर URL)"
            KdsLanguage.FR -> "API de Base (URL Serveur)"
            KdsLanguage.ES -> "API Base (URL del Servidor)"
            KdsLanguage.DE -> "Basis-API (Server URL)"
        }

    val upgradeApk: String
        get() = when (language) {
            KdsLanguage.EN -> "Upgrade APK"
            KdsLanguage.HI -> "APK अपग्रेड करें"
            KdsLanguage.KN -> "APK ನವೀಕರಿಸಿ"
            KdsLanguage.TE -> "APKని అప్‌గ్రేడ్ చేయండి"
            KdsLanguage.TA -> "APK புதுப்பிக்கவும்"
            KdsLanguage.MR -> "APK अपग्रेड करा"
            KdsLanguage.FR -> "Mettre à jour l'APK"
            KdsLanguage.ES -> "Actualizar APK"
            KdsLanguage.DE -> "APK Aktualisieren"
        }

    val searchPlaceholder: String
        get() = when (language) {
            KdsLanguage.EN -> "Search..."
            KdsLanguage.HI -> "खोजें..."
            KdsLanguage.KN -> "ಹುಡುಕಿ..."
            KdsLanguage.TE -> "శోధించండి..."
            KdsLanguage.TA -> "தேடு..."
            KdsLanguage.MR -> "शोधा..."
            KdsLanguage.FR -> "Rechercher..."
            KdsLanguage.ES -> "Buscar..."
            KdsLanguage.DE -> "Suchen..."
        }
}
