package app.dorlanex.launcher.play

/** Frames per second from the engine's picture count, sampled about once a second. */
class FpsMeter {
    private var lastPictures = 0L
    private var lastMillis = 0L
    private var primed = false

    /** Frames per second since the last sample; null for the first sample after [reset]. */
    fun sample(pictures: Long, nowMillis: Long): Int? {
        val fps = if (primed && nowMillis > lastMillis) {
            ((pictures - lastPictures) * 1000 / (nowMillis - lastMillis)).toInt()
        } else null
        lastPictures = pictures
        lastMillis = nowMillis
        primed = true
        return fps
    }

    fun reset() {
        primed = false
    }
}
