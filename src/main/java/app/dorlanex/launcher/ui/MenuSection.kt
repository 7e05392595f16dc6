package app.dorlanex.launcher.ui

/** A menu section with its display title. */
enum class MenuSection(val title: String) {
    /**
     * Titles here are the labels the user sees.
     */
    DISPLAY_SOUND("Display & Sound"),
    GRAPHICS("Graphics"),
    CONTROLS("Controls")
}
