/*
 * Holds the app's fixed catalogue of theme presets and the lookups the rest of the app uses to
 * pick one. Each preset pairs a style resource with its background, accent, outline, inner, text
 * and secondary-text colour resources, and AESTHETIC presets also carry a wallpaper drawable.
 * Callers resolve a stored id with byId, group presets for display with byCollection, and get a
 * short label with tagOf. Every lookup reads the same immutable ALL list, so list order decides
 * both display order and which entry wins on a shared id. DEFAULT must be built after ALL, because
 * it is derived from it.
 */
package com.raltarex.blackbird.themes

import com.raltarex.blackbird.R

/**
 * Properties here are initialized top to bottom when the object is first touched. If DEFAULT were
 * moved above ALL, it would read ALL before it is assigned, and loading the object would fail.
 */
object ThemePresets {

    /**
     * Arguments go in this order: id, display name, description, collection, mode, style, then the
     * background, accent, outline, inner, text and secondary-text colour resources. The 16
     * AESTHETIC entries add a wallpaper drawable as the last argument, and the 12 SOLID entries
     * leave it out. Cherry Snow uses the base Theme_Blackbird style rather than a style of its
     * own. Ids should stay unique and unchanged: byId returns the first match, and the same ids
     * key TAGS and DEFAULT.
     */
    val ALL: List<ThemePreset> = listOf(
        ThemePreset("black_pearl","Black Pearl","Onyx, platinum and frosted glass",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_BlackPearl,R.color.pearl_bg,R.color.pearl_acc,R.color.pearl_out,R.color.pearl_in,R.color.pearl_txt,R.color.pearl_ttx,R.drawable.wp_pearl),
        ThemePreset("old_money","Old Money","Cream, forest green, quiet wealth",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_OldMoney,R.color.oldmoney_bg,R.color.oldmoney_acc,R.color.oldmoney_out,R.color.oldmoney_in,R.color.oldmoney_txt,R.color.oldmoney_ttx,R.drawable.wp_oldmoney),
        ThemePreset("velvet_noir","Velvet Noir","Charcoal and deep wine",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_VelvetNoir,R.color.velvet_bg,R.color.velvet_acc,R.color.velvet_out,R.color.velvet_in,R.color.velvet_txt,R.color.velvet_ttx,R.drawable.wp_velvet),
        ThemePreset("champagne","Champagne","Ivory with muted gold",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_Champagne,R.color.champagne_bg,R.color.champagne_acc,R.color.champagne_out,R.color.champagne_in,R.color.champagne_txt,R.color.champagne_ttx,R.drawable.wp_champagne),
        ThemePreset("midnight_oud","Midnight Oud","Black amber, warm and rich",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_Oud,R.color.oud_bg,R.color.oud_acc,R.color.oud_out,R.color.oud_in,R.color.oud_txt,R.color.oud_ttx,R.drawable.wp_oud),
        ThemePreset("sage_manor","Sage Manor","Soft sage and warm taupe",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_SageManor,R.color.sage_bg,R.color.sage_acc,R.color.sage_out,R.color.sage_in,R.color.sage_txt,R.color.sage_ttx,R.drawable.wp_sage),
        ThemePreset("porcelain","Porcelain","Clean white with slate blue",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_Porcelain,R.color.porcelain_bg,R.color.porcelain_acc,R.color.porcelain_out,R.color.porcelain_in,R.color.porcelain_txt,R.color.porcelain_ttx,R.drawable.wp_porcelain),
        ThemePreset("espresso","Espresso","Dark roast with cream",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_Espresso,R.color.espresso_bg,R.color.espresso_acc,R.color.espresso_out,R.color.espresso_in,R.color.espresso_txt,R.color.espresso_ttx,R.drawable.wp_espresso),
        ThemePreset("moonstone","Moonstone","Cool grey-blue calm",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_Moonstone,R.color.moonstone_bg,R.color.moonstone_acc,R.color.moonstone_out,R.color.moonstone_in,R.color.moonstone_txt,R.color.moonstone_ttx,R.drawable.wp_moonstone),
        ThemePreset("terracotta","Terracotta","Sun-baked clay",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_Terracotta,R.color.terracotta_bg,R.color.terracotta_acc,R.color.terracotta_out,R.color.terracotta_in,R.color.terracotta_txt,R.color.terracotta_ttx,R.drawable.wp_terracotta),
        ThemePreset("ink_linen","Ink & Linen","Linen paper, deep navy ink",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_InkLinen,R.color.inklinen_bg,R.color.inklinen_acc,R.color.inklinen_out,R.color.inklinen_in,R.color.inklinen_txt,R.color.inklinen_ttx,R.drawable.wp_inklinen),
        ThemePreset("emerald_vault","Emerald Vault","Green-black with emerald",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_EmeraldVault,R.color.emeraldvault_bg,R.color.emeraldvault_acc,R.color.emeraldvault_out,R.color.emeraldvault_in,R.color.emeraldvault_txt,R.color.emeraldvault_ttx,R.drawable.wp_emeraldvault),
        ThemePreset("rosewood","Rosewood","Dark wood and dusty rose",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_Rosewood,R.color.rosewood_bg,R.color.rosewood_acc,R.color.rosewood_out,R.color.rosewood_in,R.color.rosewood_txt,R.color.rosewood_ttx,R.drawable.wp_rosewood),
        ThemePreset("slate_harbor","Slate Harbor","Steel blue, harbour dusk",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_SlateHarbor,R.color.slate_bg,R.color.slate_acc,R.color.slate_out,R.color.slate_in,R.color.slate_txt,R.color.slate_ttx,R.drawable.wp_slate),
        ThemePreset("vintage_cognac","Vintage Cognac","Leather and aged brandy",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_Cognac,R.color.cognac_bg,R.color.cognac_acc,R.color.cognac_out,R.color.cognac_in,R.color.cognac_txt,R.color.cognac_ttx,R.drawable.wp_cognac),
        ThemePreset("pearl_dust","Pearl Dust","Pale pearl with lavender grey",ThemePreset.Collection.AESTHETIC,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_PearlDust,R.color.pearldust_bg,R.color.pearldust_acc,R.color.pearldust_out,R.color.pearldust_in,R.color.pearldust_txt,R.color.pearldust_ttx,R.drawable.wp_pearldust),
        ThemePreset("cherry_snow","Cherry Snow","White with cherry red",ThemePreset.Collection.SOLID,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird,R.color.cherry_snow_bg,R.color.cherry_snow_acc,R.color.cherry_snow_out,R.color.cherry_snow_in,R.color.cherry_snow_txt,R.color.cherry_snow_ttx),
        ThemePreset("midnight","Midnight Sapphire","Classic dark blue",ThemePreset.Collection.SOLID,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_Midnight,R.color.midnight_bg,R.color.midnight_acc,R.color.midnight_out,R.color.midnight_in,R.color.midnight_txt,R.color.midnight_ttx),
        ThemePreset("forest","Forest Emerald","Calm and green",ThemePreset.Collection.SOLID,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_Forest,R.color.forest_bg,R.color.forest_acc,R.color.forest_out,R.color.forest_in,R.color.forest_txt,R.color.forest_ttx),
        ThemePreset("sunset","Sunset Orange","Bright and energetic",ThemePreset.Collection.SOLID,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_Sunset,R.color.sunset_bg,R.color.sunset_acc,R.color.sunset_out,R.color.sunset_in,R.color.sunset_txt,R.color.sunset_ttx),
        ThemePreset("amethyst","Royal Amethyst","Deep purple",ThemePreset.Collection.SOLID,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_Amethyst,R.color.amethyst_bg,R.color.amethyst_acc,R.color.amethyst_out,R.color.amethyst_in,R.color.amethyst_txt,R.color.amethyst_ttx),
        ThemePreset("graphite","Graphite Mono","Minimal, no colour",ThemePreset.Collection.SOLID,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_Graphite,R.color.graphite_bg,R.color.graphite_acc,R.color.graphite_out,R.color.graphite_in,R.color.graphite_txt,R.color.graphite_ttx),
        ThemePreset("ocean","Ocean Teal","Fresh and professional",ThemePreset.Collection.SOLID,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_Ocean,R.color.ocean_bg,R.color.ocean_acc,R.color.ocean_out,R.color.ocean_in,R.color.ocean_txt,R.color.ocean_ttx),
        ThemePreset("rose","Rose Gold","Soft and warm",ThemePreset.Collection.SOLID,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_Rose,R.color.rose_bg,R.color.rose_acc,R.color.rose_out,R.color.rose_in,R.color.rose_txt,R.color.rose_ttx),
        ThemePreset("mocha","Mocha Beige","Cosy browns",ThemePreset.Collection.SOLID,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_Mocha,R.color.mocha_bg,R.color.mocha_acc,R.color.mocha_out,R.color.mocha_in,R.color.mocha_txt,R.color.mocha_ttx),
        ThemePreset("neon","Neon Lime","High-contrast hacker green",ThemePreset.Collection.SOLID,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_Neon,R.color.neon_bg,R.color.neon_acc,R.color.neon_out,R.color.neon_in,R.color.neon_txt,R.color.neon_ttx),
        ThemePreset("arctic","Arctic Ice","Crisp blue on white",ThemePreset.Collection.SOLID,ThemePreset.Mode.LIGHT,
            R.style.Theme_Blackbird_Arctic,R.color.arctic_bg,R.color.arctic_acc,R.color.arctic_out,R.color.arctic_in,R.color.arctic_txt,R.color.arctic_ttx),
        ThemePreset("volcanic","Volcanic Ember","Dark with molten orange",ThemePreset.Collection.SOLID,ThemePreset.Mode.DARK,
            R.style.Theme_Blackbird_Volcanic,R.color.volcanic_bg,R.color.volcanic_acc,R.color.volcanic_out,R.color.volcanic_in,R.color.volcanic_txt,R.color.volcanic_ttx)
    )

    /**
     * Uses first rather than find, so if no entry has the id "black_pearl", initializing the
     * object throws instead of producing a null default. Renaming or removing that preset
     * therefore breaks every caller that touches ThemePresets.
     */
    val DEFAULT: ThemePreset = ALL.first { it.id == "black_pearl" }

    /**
     * Falls back to DEFAULT instead of returning null, so a stored id that no longer exists still
     * yields a usable theme. For example, byId("neon") returns Neon Lime, while byId("unknown")
     * returns Black Pearl. The search is linear over ALL, and with duplicate ids the earliest
     * entry wins.
     */
    fun byId(id: String): ThemePreset = ALL.find { it.id == id } ?: DEFAULT

    /**
     * Builds one pair per Collection entry, in the enum's declaration order rather than ALL's.
     * Within each pair, the presets keep their order from ALL. A collection with no presets still
     * appears, paired with an empty list, so callers can render a heading with nothing under it.
     * Given the current list, AESTHETIC maps to 16 presets starting with Black Pearl, and SOLID
     * maps to 12 starting with Cherry Snow.
     */
    fun byCollection(): List<Pair<ThemePreset.Collection, List<ThemePreset>>> =
        ThemePreset.Collection.entries.map { c -> c to ALL.filter { it.collection == c } }

    /**
     * Gives each preset id in ALL a one-word label. Ids missing from this map get the mode-based
     * fallback in tagOf, so a new preset that isn't added here silently shows "Dark" or "Light".
     */
    private val TAGS = mapOf(
        "black_pearl" to "Nocturne",     "old_money" to "Heritage",
        "velvet_noir" to "Noir",         "champagne" to "Gilded",
        "midnight_oud" to "Amber",       "sage_manor" to "Botanical",
        "porcelain" to "Bone china",     "espresso" to "Dark roast",
        "moonstone" to "Mineral",        "terracotta" to "Sunbaked",
        "ink_linen" to "Archival",       "emerald_vault" to "Verdant",
        "rosewood" to "Timber",          "slate_harbor" to "Maritime",
        "vintage_cognac" to "Leather",   "pearl_dust" to "Opaline",
        "cherry_snow" to "Crimson",      "midnight" to "Indigo",
        "forest" to "Evergreen",         "sunset" to "Ember",
        "amethyst" to "Violet",          "graphite" to "Monochrome",
        "ocean" to "Lagoon",             "rose" to "Blush",
        "mocha" to "Cocoa",              "neon" to "Voltage",
        "arctic" to "Glacier",           "volcanic" to "Magma"
    )

    /**
     * Returns the map entry when the id is present; otherwise the elvis branch picks a label from
     * the mode. For example, a preset with id "neon" gets "Voltage", and a DARK preset whose id
     * isn't in TAGS gets "Dark". Only DARK is checked explicitly, so any other mode value yields
     * "Light".
     */
    fun tagOf(p: ThemePreset): String =
        TAGS[p.id] ?: if (p.mode == ThemePreset.Mode.DARK) "Dark" else "Light"
}
