package app.animation

/**
 * Tells which frame of an animation shows at a given time and when the next one starts.
 */
interface FrameTimerSource {
    /**
     * Takes a time in ms and returns when the following frame starts; FrameTimer answers -1 when
     * no frame follows.
     */
    fun nextFrameTime(time: Long): Long

    fun frameIndex(time: Long, frameTime: Long): Int

    fun getTotalDuration(): Long

    val isInfinite: Boolean
}
