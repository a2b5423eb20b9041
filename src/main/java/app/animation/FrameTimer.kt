package app.animation

import app.frames.FrameSequenceInfo

class FrameTimer(private val information: FrameSequenceInfo) :

    FrameTimerSource {
    private var cachedDuration = -1L
    /**
     * Returns the first frame whose cumulative end time exceeds time; with durations 100,100 and
     * time 150 it returns 1. When no frame ends after time, as when every duration is zero, the
     * last frame is returned, and 0 for a sequence without frames.
     */
    fun frameIndexAt(time: Long): Int {
        var frameIndex = 0
        var duration: Long = 0

        // duration accumulates the end time of each frame until it passes the given time
        while (frameIndex < information.frameCount() - 1 &&
            time >= information.frameDurationMs(frameIndex).toLong().let { duration += it; duration }) {
            ++frameIndex
        }

        return frameIndex
    }

    override fun nextFrameTime(time: Long): Long {
        val duration = this.getTotalDuration()
        if (duration == 0L) {
            return -1L
        } else if (!this.isInfinite && time / duration >= information.loopCount()) {
            return -1L
        } else {
            val rawTime = time % duration
            var frameTime = 0L

            for(i in 0..<information.frameCount()) {
                // Stops once frameTime passes rawTime, so frameTime is the end of the current
                // frame; rawTime 150 with 100,100 gives 200, returning time+50.
                if (frameTime > rawTime) break

                frameTime += information.frameDurationMs(i).toLong()
            }
            return time + (frameTime - rawTime)
        }
    }

    override fun frameIndex(time: Long, frameTime: Long): Int {
        val duration = this.getTotalDuration()
        if (duration == 0L) {
            // Zero total duration means nothing advances, so the index for time zero is reported.
            return this.frameIndexAt(0L)
        } else if (!this.isInfinite && time / duration >= information.loopCount()) {
            return -1
        } else {
            val rawTime = time % duration
            return this.frameIndexAt(rawTime)
        }
    }

    override fun getTotalDuration(): Long {
        // The sum is computed once; later changes to the frame info are not seen.
        if (cachedDuration != -1L) {
            return cachedDuration
        } else {
            cachedDuration = 0L

            for(i in 0..<information.frameCount()) {
                cachedDuration += information.frameDurationMs(i).toLong()
            }

            return cachedDuration
        }
    }

    /**
     * @return Returns whether this sequence is infinite.
     */
    override val isInfinite: Boolean
        get() = information.loopCount() == 0

    companion object
}
