package com.mitanor.downloadzip.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class StorageUtils {
    /**
     * Set by initStorage; getAvailableSize reports the free space of this folder.
     */
    private static File storageDir;

    /**
     * Returns the asset's text, or "" when it can't be read.
     */
    public static String readAssetText(String path, Context context) {
        try {
            return readText(context.getAssets().open(path));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void initStorage(Context context) {
        storageDir = context.getExternalFilesDir(null);
        storageDir.mkdirs();
    }

    /**
     * Where an earlier build kept the zip, beside the app's external files folder.
     */
    public static String getOldFilePath(Context context) {
        return context.getExternalFilesDir(null).getParent() + "/mitanor.zip";
    }

    /**
     * Removes a file, or a folder with all its contents.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Returns the saved version marker, or "" when none is saved.
     */
    public static String readVersion(Context context) throws IOException {
        File file = getVersionFile(context);
        if (!file.exists()) {
            return "";
        }
        return readText(new FileInputStream(file)).trim();
    }

    /**
     * Saves the version marker; "" clears it.
     */
    public static void saveVersion(Context context, String version) throws IOException {
        try (OutputStream out = new FileOutputStream(getVersionFile(context))) {
            out.write(version.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Formats a byte count, for example 1536 as "1.50KB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, unit == 0 ? "%.0f%s" : "%.2f%s", value, units[unit]);
    }

    public static String getAvailableSize() {
        return formatSize(storageDir.getUsableSpace());
    }

    private static File getVersionFile(Context context) {
        return new File(context.getFilesDir(), "mitanor_version");
    }

    /**
     * Reads a stream to its end as UTF-8 and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
