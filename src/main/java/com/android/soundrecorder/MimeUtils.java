/*
 * Maps a file extension to a MIME type: the three record extensions are answered directly and
 * every other extension goes to the framework's MimeTypeMap.
 */
package com.android.soundrecorder;

import android.webkit.MimeTypeMap;

/**
 * MIME types by file extension: the record types first, then the framework's table.
 */
public class MimeUtils {
    public static String guessMimeTypeFromExtension(String extension) {
        // Matching is exact and case-sensitive, so "MP3" falls through to MimeTypeMap. A null
        // extension throws from the String switch.
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "amr":
                return "audio/amr";
            case "3gpp":
                return "audio/3gpp";
            default:
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
    }
}
