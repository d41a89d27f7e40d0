// Stand-in for Fetch's download request: a url, the file it downloads to, its group and tag. Its id
// depends only on the url and the file, so the same chapter always has the same id.
package com.tonyodev.fetch2;

import java.io.File;

public class Request {
    private final String url;
    private final File file;
    private int groupId;
    private String tag;

    public Request(String url, String file) {
        this.url = url;
        this.file = new File(file);
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public int getId() {
        return url.hashCode() * 31 + file.getPath().hashCode();
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
