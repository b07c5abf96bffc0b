/*
 * Holds one File and rereads all of it on each getFileData call. Files.readAllLines decodes UTF-8,
 * and an IOException becomes an unchecked IllegalStateException that names the file.
 */
package com.privorix.development.utilities.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Reads a text file.
 */
public class FileUtility {
    private File file;

    public FileUtility(File file) {
        this.file = file;
    }

    /**
     * The file's lines.
     */
    public Vector<String> getFileData() {
        try {
            return new Vector<String>(Files.readAllLines(file.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }
}
