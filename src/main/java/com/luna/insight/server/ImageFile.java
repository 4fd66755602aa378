package com.luna.insight.server;

import java.awt.Dimension;
import java.io.Serializable;

/**
 * One size of a media image: its dimensions, resolution, URL, format and media type.
 */
public class ImageFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The media types by number: the index of each name.
     */
    private static final String[] MEDIA_TYPES = { "Image", "Book", "Audio", "Video", "MISC" };

    protected Dimension size = null;
    protected int resolution = 0;
    protected String url = null;
    protected int format = 0;
    protected int mediaType = 0;

    public ImageFile(Dimension size, int resolution, String url, int format, int mediaType) {
        this.size = size;
        this.resolution = resolution;
        this.url = url;
        this.format = format;
        this.mediaType = mediaType;
    }

    /**
     * The number of a media type name, ignoring case; -1 for a name that is not known.
     */
    public static int getMediaTypeToInt(String mediaType) {
        for (int i = 0; i < MEDIA_TYPES.length; i++) {
            if (MEDIA_TYPES[i].equalsIgnoreCase(mediaType)) {
                return i;
            }
        }
        return -1;
    }

    public String getUrl() {
        return url;
    }
}
