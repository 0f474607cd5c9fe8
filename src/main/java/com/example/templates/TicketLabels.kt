/*
 * Holds the nine printed ticket labels for each supported language and returns one fixed set for a
 * language code. The companion builds four shared instances once, and of() picks one of them,
 * falling back to French for any unrecognised code.
 */
package com.example.templates

/** Libellés du ticket selon la langue. */
data class TicketLabels(
    val code: String,
    val password: String,
    val validity: String,
    val connection: String,
    val data: String,
    val thanks: String,
    val scan: String,
    val user: String,
    val duration: String,
) {
    companion object {
        /**
         * Adding a language means keeping this set, names, a new instance and a branch in of() in
         * step. "fr" reaches French only through the else branch of of().
         */
        val languages: Set<String> = setOf("fr", "en", "ar", "ha")
        /** Nom de chaque langue, écrit dans cette langue. */
        val names: LinkedHashMap<String, String> = linkedMapOf(
            "fr" to "Français",
            "en" to "English",
            "ar" to "العربية",
            "ha" to "Hausa",
        )

        /**
         * The arguments are positional and follow the constructor order, so here "Durée" becomes
         * duration and "Utilisateur" becomes user.
         */
        private val FR = TicketLabels("Code Wi-Fi", "Mot de passe", "Validité", "Connexion", "Données", "Merci pour votre confiance.", "Scannez pour vous connecter", "Utilisateur", "Durée")
        private val EN = TicketLabels("Wi-Fi code", "Password", "Validity", "Session time", "Data", "Thank you for your trust.", "Scan to connect", "Username", "Time")
        private val AR = TicketLabels("رمز الواي فاي", "كلمة المرور", "الصلاحية", "مدة الاتصال", "البيانات", "شكراً لثقتكم.", "امسح الرمز للاتصال", "اسم المستخدم", "المدة")
        private val HA = TicketLabels("Lambar Wi-Fi", "Kalmar sirri", "Wa'adi", "Lokacin haɗi", "Bayanai", "Mun gode da amincewarku.", "Yi sikan don haɗawa", "Sunan mai amfani", "Tsawon lokaci")

        /** Renvoie les libellés de la langue, ou le français si elle est inconnue. */
        fun of(lang: String): TicketLabels = when (lang) {
            "ar" -> AR
            "en" -> EN
            "ha" -> HA
            else -> FR
        }
    }
}
