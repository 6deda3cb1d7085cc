package com.jalrevik.android.app.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for copying, deleting and zipping files.
 */
public final class FileUtils {

    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {
        // uninstantiable
    }

    /**
     * Returns true if the file exists, is a plain file (not a directory) and can be read.
     *
     * @param file the file, may be null
     * @return boolean true if the file can be read
     */
    public static boolean isValidFile(File file) {
        return file != null && file.isFile() && file.canRead();
    }

    /**
     * Copies a file, replacing the destination file.
     *
     * @param srcFile the file to copy
     * @param destFile the file to write
     * @throws IOException if the file can not be read or written
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(srcFile));
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a file, or a directory with all it holds.
     *
     * @param file the file or directory
     * @throws IOException if something could not be deleted
     */
    public static void delete(File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirContents(file);
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Unable to delete: " + file);
        }
    }

    /**
     * Deletes all that a directory holds; the directory itself stays.
     *
     * @param dir the directory
     * @throws IOException if something could not be deleted
     */
    public static void deleteDirContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Zips all files in a directory and its subdirectories into a zip file; the entries are named by their path
     * below the directory.
     *
     * @param dir the directory to zip
     * @param zipFile the zip file to write (outside the directory)
     * @throws IOException if a file can not be read or the zip file written
     */
    public static void zipDir(File dir, File zipFile) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            zipDir(dir, "", zos);
        } finally {
            zos.close();
        }
    }

    private static void zipDir(File dir, String prefix, ZipOutputStream zos) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                zipDir(file, name + "/", zos);
            } else {
                zos.putNextEntry(new ZipEntry(name));
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    copy(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
