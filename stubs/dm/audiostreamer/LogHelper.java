// Stand-in for the audio streamer library's log-tag helper: a stable tag for a class, also used as
// a notification channel id.
package dm.audiostreamer;

public class LogHelper {
    private static final String PREFIX = "dm_";

    /** "dm_" and the class's simple name, cut to Android's 23-character tag limit. */
    public static String makeLogTag(Class<?> cls) {
        String tag = PREFIX + cls.getSimpleName();
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }
}
