// Stand-in for the audio streamer library's media item (obfuscated member names kept as the app
// calls them): art uri, album, id, title, stream url, local file, download flag, pref keys, group
// id and chapter.
package dm.audiostreamer;

import java.io.File;

public class MediaMetaData {
    public String f;
    public String g;
    public int h;
    public int i;
    private String artUri, album, id, title, url;
    private File file;
    private boolean downloadable;

    public void a(String artUri) { this.artUri = artUri; }
    public void b(String album) { this.album = album; }
    public void c(String id) { this.id = id; }
    public void d(String title) { this.title = title; }
    public void e(String url) { this.url = url; }
    public void a(File file) { this.file = file; }
    public void a(boolean downloadable) { this.downloadable = downloadable; }

    public String getMediaId() { return id; }
    public String getMediaTitle() { return title; }
    public String getMediaUrl() { return url; }
    public File getLocalFile() { return file; }
}
