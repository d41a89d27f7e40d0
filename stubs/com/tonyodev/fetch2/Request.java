// Stand-in for Fetch's download request: a url and the file it downloads to.
package com.tonyodev.fetch2;

import java.io.File;

public class Request {
    private final String url;
    private final File file;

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
}
