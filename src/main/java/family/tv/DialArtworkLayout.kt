package family.tv

/**
 * Geometry for dial artwork. The text takes at most 112 units or 32% of the
 * available height; the artwork is fitted into the space above it with its
 * aspect ratio preserved. Nothing is ever cropped.
 */
object DialArtworkLayout {
    data class Frame(val imageWidth: Float, val imageHeight: Float, val textHeight: Float)

    fun frame(imageWidthPx: Int, imageHeightPx: Int, availableWidth: Float, availableHeight: Float): Frame {
        val width = availableWidth.coerceAtLeast(0f)
        val height = availableHeight.coerceAtLeast(0f)
        /**
         * Height 500 gives min(112, 160) = 112; height 200 gives 64.
         */
        val textHeight = minOf(112f, height * 0.32f).coerceIn(0f, height)
        /**
         * With no image size or no room above the text, the whole height goes to text.
         */
        if (imageWidthPx <= 0 || imageHeightPx <= 0 || height <= textHeight) {
            return Frame(0f, 0f, height)
        }
        val imageMaxHeight = height - textHeight
        val aspectRatio = imageWidthPx.toFloat() / imageHeightPx.toFloat()
        val imageWidth: Float
        val imageHeight: Float
        val heightAtFullWidth = width / aspectRatio
        /**
         * A 1600x900 image with width 800 and max height 300 needs 450 at full width, so it
         * becomes 533.3x300.
         */
        if (heightAtFullWidth > imageMaxHeight) {
            imageHeight = imageMaxHeight
            imageWidth = imageMaxHeight * aspectRatio
        } else {
            imageWidth = width
            imageHeight = heightAtFullWidth
        }
        return Frame(imageWidth, imageHeight, textHeight)
    }
}
