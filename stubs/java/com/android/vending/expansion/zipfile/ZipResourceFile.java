// Stand-in for the Play APK-expansion zip_file library (not served); it hands on to java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the entries of an expansion file. */
public class ZipResourceFile {
    private final ZipFile zipFile;

    public ZipResourceFile(String zipFileName) throws IOException {
        zipFile = new ZipFile(zipFileName);
    }

    public ZipEntryRO[] getAllEntries() {
        List<ZipEntryRO> entries = new ArrayList<>();
        for (ZipEntry entry : Collections.list(zipFile.entries()))
            entries.add(new ZipEntryRO(zipFile.getName(), entry));
        return entries.toArray(new ZipEntryRO[0]);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = zipFile.getEntry(assetPath);
        return entry == null ? null : zipFile.getInputStream(entry);
    }

    public static final class ZipEntryRO {
        private final String mZipFileName;
        public final String mFileName;
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }
}
