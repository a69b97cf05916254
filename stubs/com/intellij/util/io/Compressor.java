// Stand-in for the host IDE's archive writer: a zip file that files are added to under entry names.
package com.intellij.util.io;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class Compressor implements Closeable {
  public abstract void addFile(String entryName, File file) throws IOException;

  public static class Zip extends Compressor {
    private final ZipOutputStream out;

    public Zip(File file) throws IOException {
      out = new ZipOutputStream(new FileOutputStream(file));
    }

    @Override
    public void addFile(String entryName, File file) throws IOException {
      out.putNextEntry(new ZipEntry(entryName));
      Files.copy(file.toPath(), out);
      out.closeEntry();
    }

    @Override
    public void close() throws IOException {
      out.close();
    }
  }
}
