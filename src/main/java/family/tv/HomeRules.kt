package family.tv

object HomeRules {
    /**
     * TVs split panes from 600x240 dp; other devices need 840x380 dp.
     */
    fun usesSideBySidePanes(television: Boolean, widthDp: Int, heightDp: Int): Boolean =
        (television && widthDp >= 600 && heightDp >= 240) ||
            (widthDp >= 840 && heightDp >= 380)

    /** True for non-TV layouts wide enough for side-by-side panes. */
    fun tabletOrWidePhone(television: Boolean, widthDp: Int, heightDp: Int): Boolean =
        !television && usesSideBySidePanes(television, widthDp, heightDp)

    /** Single-column home stack for narrow non-TV layouts. */
    fun phoneHomeStack(television: Boolean, widthDp: Int, heightDp: Int): Boolean =
        !television && widthDp < 840 && !usesSideBySidePanes(television, widthDp, heightDp)

    fun phoneSectionGapDp(): Int = 4
    /**
     * 16:9 preview, e.g. 360 dp wide gives 202.5 dp tall.
     */
    fun previewHeightDp(widthDp: Int): Float = widthDp * 9f / 16f
    fun radioActionsInOneRow(panelWidthDp: Int): Boolean = panelWidthDp >= 560

    fun topContentInsetDp(statusBarPx: Int, cutoutPx: Int, density: Float): Float {
        // Non-positive density returns 0 instead of dividing; otherwise 96 px at 2.0 gives 48 dp.
        if (density <= 0f) return 0f
        return maxOf(statusBarPx, cutoutPx, 0) / density
    }

    /** Radio panel chrome height, in dp, before the selected favorite. */
    fun radioChromeBeforeDp(nowPlaying: Boolean = true): Int =
        237 + if (nowPlaying) 50 else 0

    /**
     * Radio panel chrome height, in dp, after the selected favorite. Controls
     * that don't fit in one row take more room.
     */
    fun radioChromeAfterDp(oneRow: Boolean, nowPlaying: Boolean = true): Int =
        30 + (if (oneRow) 32 else 100) + (if (nowPlaying) 34 else 0)

    fun portraitSectionOrder(): List<String> = listOf("header", "preview", "apps", "search", "live-tv", "radio")

    /**
     * The preview shows only when the player's media matches the selection and is ready without
     * error.
     */
    fun showPreview(selectedId: String?, radio: Boolean, visible: Boolean, external: Boolean, mediaId: String?, ready: Boolean, error: Boolean): Boolean =
        selectedId != null && !radio && visible && !external && selectedId == mediaId && ready && !error

    /**
     * Only content: URIs with a positive position and granted permission can resume.
     */
    fun resumable(uri: String, positionMs: Long, permission: Boolean): Boolean =
        uri.startsWith("content:") && positionMs > 0L && permission

    fun compactPhonePortrait(widthDp: Int, heightDp: Int, television: Boolean): Boolean =
        !television && widthDp < 840 && heightDp >= widthDp
}
