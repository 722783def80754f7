/*
 * Writes a list of files into a single zip archive at the given path. Each file becomes one entry
 * named by the last segment of its path. A failure on one file is contained to that file, while
 * failures opening or finishing the archive propagate.
 */
package com.ixnovio.me.app.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Compress {
    /**
     * Size of both the copy chunk and the input stream's buffer.
     */
    private static final int BUFFER = 2048;

    private static final Logger logger = LoggerFactory.getLogger(Compress.class);

    private String[] mFileArray;
    private String mZipFilePath;

    public Compress(String[] fileArray, String zipFilePath) {
        logger.debug(String.format("Compress(filesArray, zipFilePath = '%s') Invoked", zipFilePath));

        mFileArray = fileArray;
        mZipFilePath = zipFilePath;
    }

    /**
     * A file that fails is logged and skipped, and the remaining files are still added; a failure
     * to create or write the archive itself is thrown.
     */
    public void Run() throws Exception {
        logger.debug("Run() Invoked");

        BufferedInputStream origin;
        FileOutputStream dest;
        ZipOutputStream out;
        try {
            dest = new FileOutputStream(mZipFilePath);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < mFileArray.length; i++) {
                logger.info(String.format("Run: Adding '%s' to zip file", mFileArray[i]));

                // Reset on each pass so the finally block never closes the previous file's stream
                // a second time.
                origin = null;
                try {
                    origin = new BufferedInputStream(new FileInputStream(mFileArray[i]), BUFFER);

                    String filePathString = mFileArray[i];
                    // Takes the text after the last '/'. For example, "/data/files/log.txt"
                    // becomes "log.txt". A path without '/' gives lastIndexOf -1, so the whole
                    // string is kept.
                    String entryFileName = filePathString.substring(filePathString.lastIndexOf("/") + 1);

                    ZipEntry entry = new ZipEntry(entryFileName);
                    // If two paths share a file name, putNextEntry rejects the duplicate entry
                    // with a ZipException, which the catch below logs and skips.
                    out.putNextEntry(entry);
                    int count;

                    // Copies in chunks of up to 2048 bytes until read returns -1 at end of file.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } catch (Exception ex) {
                    Helper.Error(logger, "EXCEPTION: when adding file to zip", ex);
                } finally {
                    if (origin != null) {
                        origin.close();
                    }
                }
            }
            // Closing the zip stream writes the archive's closing directory, so it must come after
            // the last entry.
            out.close();
            dest.close();

        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: when adding files to zip", ex);
            // Rethrown after logging, so the caller still learns that the archive was not
            // produced.
            throw ex;
        }
    }
}
