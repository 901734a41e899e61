package family.tv.brave

/**
 * Collects the player, the unmute button and address evidence from the
 * visited nodes of one attempt.
 */
class BraveScan {
    /**
     * A later matching node overwrites an earlier one, and nothing here clears a field.
     */
    var player: RectI? = null
    var unmute: RectI? = null
    var confirmed: Boolean = false
    var foreignAddress: Boolean = false
    var expected: String = ""

    fun visit(
        viewId: String,
        text: String,
        description: String,
        password: Boolean,
        bounds: RectI,
    ) {
        // A large enough view whose id ends in movie_player is the video player.
        if (viewId.endsWith("movie_player") && bounds.width >= 400 && bounds.height >= 240) {
            player = bounds
        }
        // Password fields never supply the unmute button or address evidence.
        if (!password && (
                text.equals("TAP TO UNMUTE", ignoreCase = true) ||
                    description.equals("TAP TO UNMUTE", ignoreCase = true)
                )
        ) unmute = bounds

        if (password) return
        // In the address bar a different video id means a foreign address;
        // elsewhere only an http link to the expected video confirms it.
        val homeView = viewId.contains("url_bar") ||
            viewId.contains("omnibox") ||
            viewId.contains("location_bar")
        for (candidate in listOf(text, description)) {
            val value = candidate.trim()
            // Text without a parseable video id is skipped.
            val id = BraveWatch.videoId(value) ?: continue
            if (homeView) {
                // Different nodes can set both flags. The foreign address still wins, because
                // decision checks it first.
                if (id == expected) confirmed = true else foreignAddress = true
            } else if (value.startsWith("http") && id == expected) {
                confirmed = true
            }
        }
    }

    fun decision(attempt: BraveAttempt, now: Long): BraveDecision {
        if (attempt.finished) return BraveDecision.Wait
        // Expiry is checked before the address. For example, with selectedAt 10_000 and now
        // 55_001, the result is "expired" even if the address is foreign.
        if (now - attempt.selectedAt > 45_000L) return BraveDecision.Cancel("expired")
        if (foreignAddress) return BraveDecision.Cancel("unexpected-url")
        val player = player
        // Zero marks a time as unset, so each first-seen time is written only once.
        if (player != null && attempt.playerAt == 0L) attempt.playerAt = now
        val unmute = unmute
        if (player != null && unmute != null && attempt.muteAt == 0L) attempt.muteAt = now
        if (attempt.gestureAt != 0L) {
            // After the gesture, a player without the unmute button counts as heard.
            return if (player != null && unmute == null && confirmed) {
                if (attempt.audioAt == 0L) attempt.audioAt = now
                BraveDecision.Heard
            } else {
                BraveDecision.Wait
            }
        }
        // Before the gesture, focus needs the confirmed address, the player and the unmute button
        // together.
        return if (confirmed && player != null && unmute != null) {
            BraveDecision.Focus
        } else {
            BraveDecision.Wait
        }
    }
}
