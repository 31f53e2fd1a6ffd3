/*
 * Converts strings to and from gzip bytes, encoding the text as UTF-8 on both sides.
 */
package com.zenratra.t;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Archive values travel as the gzip of their UTF-8 text.
 */
public class GZIP {

    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            // Closing the gzip stream through try-with-resources writes the trailer, so
            // toByteArray below sees the complete data.
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    public static String unCompress(byte[] data) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            // Throws IOException when the bytes are not valid gzip.
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
