package app.frames

/**
 * The frames of an animation: how many, how long each shows and how often the sequence loops
 * (0 means forever).
 */
interface FrameSequenceInfo {
    fun frameCount(): Int

    /**
     * Gives the time in milliseconds that frame index shows, for 0 until frameCount().
     */
    fun frameDurationMs(index: Int): Int

    fun loopCount(): Int
}
