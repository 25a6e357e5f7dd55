/*
 * Stateless helpers. File names map to MIME types through a fixed extension table, and the image,
 * audio and video checks and getFileType all build on that one lookup, so the table alone decides
 * a file's class. The class also joins strings, picks the nearest camera frame rate and reads a
 * whole file into a string.
 */
package com.altetia.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * File name, file and camera helpers shared by the chat, contact and video code.
 */
public class VPHOUtil {

    /** File types, as MediaFileEntry keeps them */
    private static final short FILE_TYPE_OTHER = 0;
    private static final short FILE_TYPE_IMAGE = 1;
    private static final short FILE_TYPE_AUDIO = 2;
    private static final short FILE_TYPE_VIDEO = 3;

    /**
     * Extensions are stored in lower case and without the dot. getMimeByFileName lower-cases its
     * input before comparing, so an entry with upper case letters would never match.
     */
    private static final String[][] MIME_TYPES = {
        {"jpg", "image/jpeg"},
        {"jpeg", "image/jpeg"},
        {"png", "image/png"},
        {"gif", "image/gif"},
        {"bmp", "image/bmp"},
        {"wav", "audio/x-wav"},
        {"mp3", "audio/mpeg"},
        {"amr", "audio/amr"},
        {"m4a", "audio/mp4"},
        {"aac", "audio/aac"},
        {"ogg", "audio/ogg"},
        {"mp4", "video/mp4"},
        {"3gp", "video/3gpp"},
        {"mpg", "video/mpeg"},
        {"mpeg", "video/mpeg"},
        {"mov", "video/quicktime"},
        {"avi", "video/x-msvideo"}
    };

    /**
     * Joins the non-empty elements with the separator; "" when there is none.
     */
    public static String arrayToString(String[] arr, String separator) {
        StringBuilder result = new StringBuilder();
        // The separator is added only when result already holds text, so empty and null elements
        // leave no doubled separators. For example, {"a", null, "", "b"} joined with ", " gives
        // "a, b". A null array throws.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null && arr[i].length() > 0) {
                if (result.length() > 0) {
                    result.append(separator);
                }
                result.append(arr[i]);
            }
        }
        return result.toString();
    }

    /**
     * MIME type for the file name's extension, ignoring case; the any-type wildcard for an
     * unknown extension.
     */
    public static String getMimeByFileName(String fullFileName) {
        String ext = "";
        // lastIndexOf keeps only the final extension, so "clip.backup.mp4" gives "mp4". A name
        // with no dot, or one ending in a dot, leaves ext empty, and an empty ext matches no
        // entry.
        int dot = fullFileName.lastIndexOf('.');
        if (dot >= 0) {
            ext = fullFileName.substring(dot + 1).toLowerCase();
        }
        for (int i = 0; i < MIME_TYPES.length; i++) {
            if (MIME_TYPES[i][0].equals(ext)) {
                return MIME_TYPES[i][1];
            }
        }
        return "*/*";
    }

    public static boolean isImageFileName(String fileName) {
        return getMimeByFileName(fileName).startsWith("image/");
    }

    public static boolean isAudioFileName(String fileName) {
        return getMimeByFileName(fileName).startsWith("audio/");
    }

    public static boolean isVideoFileName(String fileName) {
        return getMimeByFileName(fileName).startsWith("video/");
    }

    public static short getFileType(String fileName) {
        // Each check repeats the table lookup. For example, "a.3gp" maps to video/3gpp, fails the
        // image and audio checks, and returns FILE_TYPE_VIDEO.
        if (isImageFileName(fileName)) {
            return FILE_TYPE_IMAGE;
        } else if (isAudioFileName(fileName)) {
            return FILE_TYPE_AUDIO;
        } else if (isVideoFileName(fileName)) {
            return FILE_TYPE_VIDEO;
        }
        return FILE_TYPE_OTHER;
    }

    /**
     * The supported frame rate nearest to the wanted one (the lower on a tie); 0 when the list is
     * null or empty.
     */
    public static int getNearestFPS(int wantedFps, List<Integer> supported) {
        int nearest = 0;
        if (supported != null) {
            for (Integer fps : supported) {
                // The first entry is always taken, because nearest starts at 0. On a tie the lower
                // rate is kept. For example, wanted 24 with [15, 30, 20]: 15 is off by 9, then 30
                // (off by 6) replaces it, then 20 (off by 4) wins.
                if (nearest == 0 || Math.abs(fps - wantedFps) < Math.abs(nearest - wantedFps)
                        || (Math.abs(fps - wantedFps) == Math.abs(nearest - wantedFps) && fps < nearest)) {
                    nearest = fps;
                }
            }
        }
        return nearest;
    }

    /**
     * The whole file, read as UTF-8.
     */
    public static String readFileAsString(String filePath) throws IOException {
        FileInputStream in = new FileInputStream(filePath);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are collected first and decoded once at the end, so a multi-byte UTF-8
            // character split across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
