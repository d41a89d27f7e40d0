// Stand-in for the audio streamer library's LogHelper: log tags (also used as channel ids).
package dm.audiostreamer

object LogHelper {
    /** A stable tag from the class name, at most 23 characters. */
    @JvmStatic
    fun makeLogTag(cls: Class<*>): String = ("as_" + cls.simpleName).take(23)
}
