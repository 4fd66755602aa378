package com.selmevia.insight.core.utils;

import org.apache.commons.lang.math.NumberUtils;

public class InsightCoreUtils {

    /**
     * A media id such as "INST~12~3~45~678" is made of institution, unique collection, vcId,
     * object and media. Returns the media part, or -1 when the id has no numeric media part.
     */
    public static long getMediaIdFromLunaMediaId(String lunaMediaId) {
        String[] parts = lunaMediaId.split("~");
        return parts.length == 5 ? NumberUtils.toLong(parts[4], -1) : -1;
    }
}
