// Stand-in for the audio streamer library's playback service. The app only names its class (for
// a tag); nothing starts it.
package dm.audiostreamer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioStreamingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
