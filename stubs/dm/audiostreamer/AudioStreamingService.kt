// Stand-in for the audio streamer library's playback service; the silent player needs no service,
// so nothing starts it.
package dm.audiostreamer

import android.app.Service
import android.content.Intent

class AudioStreamingService : Service() {
    override fun onBind(intent: Intent?) = null
}
