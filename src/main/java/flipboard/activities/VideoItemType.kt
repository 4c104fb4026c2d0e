package flipboard.activities

/**
 * Determines what type of item this is. ie Header, Video, No More Videos item
 */
enum class VideoItemType {
    /**
     * Video list rows come in four kinds: current video details, header, video entries, and an
     * end-of-list marker.
     */
    CURRENT_VIDEO_INFO,
    HEADER,
    VIDEO_ITEM,
    NO_MORE_VIDEOS
}
