// Stand-in for the audio streamer library's media item: art uri, album, id, title, stream url,
// local file, download flag, the keys of its download settings, group id and chapter.
package dm.audiostreamer;

import java.io.File;

public class MediaMetaData {
    public String downloadModeKey;
    public String downloadRequestedKey;
    public int groupId;
    public int chapter;
    private String artUri, album, id, title, url;
    private File file;
    private boolean downloadable;

    public void setMediaArt(String artUri) { this.artUri = artUri; }
    public void setMediaAlbum(String album) { this.album = album; }
    public void setMediaId(String id) { this.id = id; }
    public void setMediaTitle(String title) { this.title = title; }
    public void setMediaUrl(String url) { this.url = url; }
    public void setLocalFile(File file) { this.file = file; }
    public void setDownloadable(boolean downloadable) { this.downloadable = downloadable; }

    public String getMediaId() { return id; }
    public String getMediaTitle() { return title; }
    public String getMediaUrl() { return url; }
    public File getLocalFile() { return file; }
}
