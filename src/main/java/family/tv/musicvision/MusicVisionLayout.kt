/*
 * Geometry helpers that size video and image areas on screen. Each function first clamps negative
 * sizes to zero. The surface, fitted and tunerVideoSlot functions fit a rectangle of fixed
 * proportions inside a slot. The edge, cinema and split functions divide the width between an
 * information column and an image. tunerVideoSlot feeds tunerPanelHeight into surface, and split
 * turns pixel sizes into an aspect ratio before passing it to edge.
 */
package family.tv.musicvision

object MusicVisionLayout {
    /**
     * Share of the area height kept for the list, so 0.16 leaves 84% for the tuner panes.
     */
    const val LIST_RESERVE = 0.16f

    /** Height left for the tuner panes once the list share is reserved. */
    fun tunerPanelHeight(areaHeight: Float): Float = areaHeight.coerceAtLeast(0f) * (1f - LIST_RESERVE)

    /**
     * A 1920x1080 area leaves a 907.2 panel height, which is too short for full width at 16:9, so
     * the slot becomes 1612.8x907.2.
     */
    fun tunerVideoSlot(areaWidth: Float, areaHeight: Float): Surface =
        surface(areaWidth, tunerPanelHeight(areaHeight))

    data class Surface(val width: Float, val height: Float)
    data class Fitted(val width: Float, val height: Float)

    /** Largest frame of the given aspect (16:9 by default) that fits the slot. */
    fun surface(areaWidth: Float, areaHeight: Float, aspect: Float = 16f / 9f): Surface {
        val w = areaWidth.coerceAtLeast(0f)
        val h = areaHeight.coerceAtLeast(0f)
        // An empty slot or a non-positive aspect returns a zero surface instead of dividing by
        // zero.
        if (w <= 0f || h <= 0f || aspect <= 0f) return Surface(0f, 0f)
        val heightAtFullWidth = w / aspect
        // Full width is used when its height fits; otherwise height is the limit, so 1920x1000
        // gives 1777.8x1000.
        return if (heightAtFullWidth <= h) Surface(w, heightAtFullWidth) else Surface(h * aspect, h)
    }

    /** Largest rectangle with the image's proportions that fits the slot. */
    fun fitted(
        areaWidth: Float,
        areaHeight: Float,
        imageWidth: Int,
        imageHeight: Int
    ): Fitted {
        val w = areaWidth.coerceAtLeast(0f)
        val h = areaHeight.coerceAtLeast(0f)
        // Unlike surface, an unknown image size returns the whole clamped slot rather than zero.
        if (imageWidth <= 0 || imageHeight <= 0 || w <= 0f || h <= 0f) return Fitted(w, h)
        val aspect = imageWidth.toFloat() / imageHeight
        val heightAtFullWidth = w / aspect
        return if (heightAtFullWidth <= h) Fitted(w, heightAtFullWidth) else Fitted(h * aspect, h)
    }
    /**
     * Every Split built in this object has stacked set to false.
     */
    data class Split(
        val stacked: Boolean,
        val infoWidth: Float,
        val imageWidth: Float,
        val imageHeight: Float
    )

    /**
     * The minimum information width shrinks as the share of the width grows smaller: 400 gives
     * 184, 800 gives 288, and 1920 is capped at 420.
     */
    fun minInfo(availableWidth: Float): Float = when {
        availableWidth < 520f -> availableWidth * .46f
        availableWidth < 900f -> availableWidth * .36f
        else -> minOf(420f, availableWidth * .34f)
    }

    /**
     * Reserves the information column before fitting the image into the
     * remaining width and the available height.
     */
    fun edge(
        aspect: Float,
        availableWidth: Float,
        availableHeight: Float
    ): Split {
        val w = availableWidth.coerceAtLeast(0f)
        val h = availableHeight.coerceAtLeast(0f)
        val info = minInfo(w).coerceIn(0f, w)
        val maxImageWidth = (w - info).coerceAtLeast(0f)
        // Without a usable aspect or height, the image falls back to a square of at most 120, so a
        // zero height gives 0x0.
        if (aspect <= 0f || h <= 0f) {
            val side = minOf(120f, h, maxImageWidth)
            return Split(false, info, side, side)
        }
        // Width is limited by height and capped by the space left after the info column, so 16:9
        // at 1920x600 gives info 420 and an image of 1066.7x600.
        val width = (h * aspect).coerceAtMost(maxImageWidth)
        // Height is recomputed so that a capped width keeps the image's proportions.
        val height = (width / aspect).coerceAtMost(h)
        return Split(false, info, width, height)
    }

    fun cinema(availableWidth: Float, availableHeight: Float): Split {
        val w = availableWidth.coerceAtLeast(0f)
        val h = availableHeight.coerceAtLeast(0f)
        // Cinema takes 22% of the width for info and gives the image the rest at full height, so a
        // width of 1000 splits into 220 and 780.
        val info = w * .22f
        return Split(false, info, (w - info).coerceAtLeast(0f), h)
    }

    fun split(
        imageWidthPx: Int,
        imageHeightPx: Int,
        availableWidth: Float,
        availableHeight: Float
    ): Split {
        // A non-positive pixel dimension gives an aspect of 0, which sends edge to its square
        // fallback.
        val aspect = if (imageWidthPx > 0 && imageHeightPx > 0) imageWidthPx.toFloat() / imageHeightPx else 0f
        return edge(aspect, availableWidth, availableHeight)
    }

    /** System bars are cleared only on non-TV devices outside fullscreen stage. */
    fun clearsSystemBars(television: Boolean, stageFullscreen: Boolean): Boolean =
        !television && !stageFullscreen
}
