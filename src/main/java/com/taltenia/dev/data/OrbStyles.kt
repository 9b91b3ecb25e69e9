/*
 * Lists every orb style in a fixed order, each with an id, a display name and a short Hinglish
 * description. The ids are all distinct lowercase words, so a lookup by id finds at most one
 * entry. Any code iterating over all sees the styles in the order written here.
 */
package com.taltenia.dev.data

object OrbStyles {
    /**
     * The type is inferred as List<OrbStyleInfo> and holds 26 entries, from robo to pixelcat. A
     * new style needs an id not already used. Some display names overlap in wording, such as Prism
     * Crystal and Prism Glass, but their ids stay separate.
     */
    val all = listOf(
        OrbStyleInfo("robo", "Robo Buddy", "Palak jhapakta, muh hilata cute robot"),
        OrbStyleInfo("aurora", "Aurora Bloom", "Behte rangon ka gola"),
        OrbStyleInfo("plasma", "Plasma Atom", "Ghoomte energy rings"),
        OrbStyleInfo("halo", "Neon Halo", "Glowing concentric loops"),
        OrbStyleInfo("wave", "Sound Ring", "Awaaz ke saath naachti bars"),
        OrbStyleInfo("prism", "Prism Crystal", "Ghoomta crystal"),
        OrbStyleInfo("stars", "Starfield", "Taaron se bhara globe"),
        OrbStyleInfo("liquid", "Liquid Chrome", "Pighli hui chrome boond"),
        OrbStyleInfo("ember", "Solar Ember", "Jalta hua suraj"),
        OrbStyleInfo("radar", "Cyber Radar", "Hacker radar, ghoomta sweep"),
        OrbStyleInfo("astrolabe", "Astrolabe Eye", "Sone ke ring aur jaadui aankh"),
        OrbStyleInfo("mandala", "Tribal Mandala", "Bunai wala rangeen mandala"),
        OrbStyleInfo("biocore", "Bio Core", "Jeevit behta hua blob"),
        OrbStyleInfo("face", "Neon Buddy", "Muskurata, palak jhapakta chehra"),
        OrbStyleInfo("galaxy", "Spiral Galaxy", "Ghoomti hui galaxy"),
        OrbStyleInfo("nature", "Nature Orb", "Hare patton wala gola"),
        OrbStyleInfo("terrarium", "Tech Terrarium", "Kaanch ke gole me chalti hui tower"),
        OrbStyleInfo("brain", "Neural Brain", "Chamakte neurons wala dimaag"),
        OrbStyleInfo("glass", "Prism Glass", "Indradhanush jaisa kaanch ka gola"),
        OrbStyleInfo("pearl", "Pearl Glass", "Moti jaisa halka rangeen kaanch"),
        OrbStyleInfo("vortex", "Red Vortex", "Laal ghoomta black hole"),
        OrbStyleInfo("chip", "Quantum Chip", "Chip ke upar tairta gola"),
        OrbStyleInfo("bloom", "Cyber Bloom", "Circuit wala phoolon ka ped"),
        OrbStyleInfo("gold", "Liquid Gold", "Pighla hua sona"),
        OrbStyleInfo("portal", "Hologram Portal", "HUD rings aur pyaara orb"),
        OrbStyleInfo("pixelcat", "Pixel Fox", "Retro HUD me pixel billi"),
    )
}
