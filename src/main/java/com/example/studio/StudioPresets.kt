/*
 * Applies a named visual preset to a StudioDesign by writing a fixed set of keys through repeated
 * set calls. The name picks a six-color palette, and that palette is spread across palette, button
 * and login color keys. The name also directly picks the button shape, background kind and
 * pattern, and title size.
 */
package com.example.studio

object StudioPresets {
    fun apply(name: String, d: StudioDesign) {
        val p = when (name) {
            "telecom" -> listOf("#EEF3FF", "#FFFFFF", "#152C55", "#50678A", "#245BCC", "#1646AB")
            "modern" -> listOf("#E9F5F2", "#FFFFFF", "#123A31", "#52776D", "#116956", "#115744")
            "business" -> listOf("#F1F5F9", "#FFFFFF", "#152C35", "#57717D", "#12657C", "#145267")
            "luxury" -> listOf("#F7F1E6", "#FFFDF7", "#332917", "#79684D", "#896224", "#6C4C1E")
            "gaming" -> listOf("#141024", "#231B38", "#F5EFFE", "#B8A5D6", "#BF98FF", "#634096")
            "cyber" -> listOf("#091426", "#142338", "#E7F5FF", "#A9C7DC", "#5DE4F1", "#137481")
            "african" -> listOf("#FFF4DD", "#FFFCF4", "#482C19", "#80573C", "#A24C17", "#874013")
            "glass" -> listOf("#E5EEF8", "#F7FBFF", "#183556", "#557395", "#375B9D", "#23487E")
            "minimal" -> listOf("#FAFAFA", "#FFFFFF", "#16202B", "#526170", "#374151", "#111827")
            else -> listOf("#EDF4F3", "#FFFFFF", "#102E38", "#536D75", "#147D88", "#123D49")
        }
        d.set("template", name)
        // Palette slot -> base color (background, cards, text, muted, primary, secondary)
        val colorPaths = mapOf("background" to p[0], "cards" to p[1], "text" to p[2], "muted" to p[3], "footer" to p[3], "primary" to p[4], "secondary" to p[5], "accent" to p[4], "prices" to p[4], "buttons" to p[5], "badges" to p[0])
        colorPaths.forEach { (key, c) -> d.set("palette.$key", c) }
        d.set("button.color", p[5])
        d.set("button.textColor", "#FFFFFF")
        d.set("login.inputColor", p[1]); d.set("login.inputInk", p[2])
        // Cyber and gaming get square buttons, modern gets pill buttons, and every other name,
        // including unknown ones, gets rounded buttons.
        d.set("button.style", if (name in setOf("cyber","gaming")) "square" else if (name == "modern") "pill" else "rounded")
        d.set("background.kind", if (name in setOf("african","cyber")) "pattern" else "solid")
        // The pattern key is written even when the kind is solid. Only african gets sahara, and
        // every other name gets grid.
        d.set("background.pattern", if (name == "african") "sahara" else "grid"); d.set("background.overlayOpacity", 0.0)
        // Minimal gets a 32.0 title size and all other names get 40.0.
        d.set("typography.title.size", if (name == "minimal") 32.0 else 40.0); d.set("typography.title.weight", "700")
    }
}
