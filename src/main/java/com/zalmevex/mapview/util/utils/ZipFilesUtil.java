/*
 * Extracts a zip stream into a directory, creating folder entries and the parent folders of each
 * file.
 */
package com.zalmevex.mapview.util.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFilesUtil {

    /** Writes every entry of the archive under dir. */
    public static void unzipToPath(ZipInputStream stream, String dir) throws IOException {
        File root = new File(dir);
        root.mkdirs();
        byte[] buffer = new byte[8192];
        // Calling getNextEntry until it returns null visits each entry in archive order.
        for (ZipEntry entry; (entry = stream.getNextEntry()) != null; ) {
            File file = new File(root, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // read returns only the current entry's bytes and stops at its end, so each file
                // gets just its own data.
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }
}
