package com.example.templates

/** Formats papier pris en charge pour l'impression des tickets Wi-Fi. */
enum class VoucherPaper(val widthMm: Int, val heightMm: Int, val label: String) {
    A4(210, 297, "A4"),
    THERMAL_58(58, 140, "Thermique 58 mm"),
    THERMAL_80(80, 140, "Thermique 80 mm");

    /**
     * Every format other than A4 counts as thermal, including any format added later.
     */
    val thermal: Boolean get() = this != A4

    // Dimensions en millièmes de pouce, arrondies à l'entier le plus proche.
    val widthMils: Int get() = Math.rint(widthMm * 1000.0 / 25.4).toInt()
    /**
     * For example, 140 mm gives 5511.8, which rounds to 5512 mils.
     */
    val heightMils: Int get() = Math.rint(heightMm * 1000.0 / 25.4).toInt()
}
