package family.tv.musicvision

/** The dial's media slot shows the native preview unless a YouTube embed holds it. */
object MusicVisionReplica {
    fun shouldRenderPreviewDial(youtubeId: String): Boolean = !YoutubeDataApi.isEmbedId(youtubeId)
}
