package com.norlavik.skins999.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a skin pack folder into the .mcpack archive (a zip) that the game imports.
 */
public class ZipFolderToMcPack {

    /**
     * Writes <folder name>.mcpack beside the folder, with entries relative to the folder
     * (manifest.json, texts/en_US.lang, ...). A write error is only printed.
     */
    public static File zipFolder(File folder) {
        File zip = new File(folder.getParentFile(), folder.getName() + ".mcpack");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addFiles(out, folder, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return zip;
    }

    private static void addFiles(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(out, file, prefix + file.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            out.closeEntry();
        }
    }
}
