/*
 * Reads and writes one file as a raw byte array, creating it empty when first accessed. It also
 * records the time of each successful read or write so isModified can tell whether the file
 * changed since then. override is a read-modify-write: it loads the whole file, copies bytes over
 * a range and writes everything back. I/O failures are rethrown as DSIOException with fixed codes,
 * and entry and exit are traced when call tracing is on.
 */
package com.evvador.dstk.pwddb;

import com.evvador.dstk.DSIOException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DSPasswordDatabaseFile {
  static final String _RCSID = "$Id $";

  private File file = null;

  private String fileName = null;

  //	caching stuff
  private long lastCacheUpdate = -1;

  private static DSTrc trc = DSLogFactory.getTrc("F_DSPWD",
      DSPasswordDatabaseFile.class);

  /**
   * Only stores the path; the file is not touched until read or write.
   */
  public DSPasswordDatabaseFile(String fileName) {

    if (trc.isCallEnabled())
      trc.call(new Object[] {"fileName", fileName});

    this.fileName = fileName;
    try {
      file = new File(fileName);
    } finally {
      if (trc.isCallEnabled())
        trc.ret(this);
    }
  }

  /**
   * Reads the whole file and returns a byte[] with the entire file's data
   *  
   */
  public byte[] read() throws DSIOException {

    if (trc.isCallEnabled()) trc.call("read");

    byte[] data = null;
    FileInputStream fis = null;
    try {
      if (!file.exists()) {
        file.createNewFile();
        if (trc.isTraceEnabled())
          trc.trace("The password database file does not exist, a new empty file is created");
      }
      fis = new FileInputStream(file);
      // The size is taken once and cast to int, and the buffer is allocated to exactly that
      // length.
      int fileLenth = (int) file.length();
      data = new byte[fileLenth];
      int off = 0;
      int n;
      // A single read may return fewer bytes than asked for, so the loop continues until the
      // buffer is full or the stream ends.
      while (off < data.length && (n = fis.read(data, off, data.length - off)) >= 0)
        off += n;
      // caching stuff
      lastCacheUpdate = System.currentTimeMillis();
    } catch (FileNotFoundException e) {
      throw new DSIOException(e, -532480000,
          1600);
    } catch (IOException e) {
      throw new DSIOException(e, -532480000,
          79);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          throw new DSIOException(e, -532480000,
              79);
        }
      }
      if (trc.isCallEnabled()) trc.ret("read", data);
    }
    return data;
  }

  public void write(byte[] data) throws DSIOException {
    write(data, false);
  }
  
  public void append(byte[] data) throws DSIOException {
    write(data, true);
  }
  
  /**
   * position + length must fit within the current file size, since the copy targets an array of
   * exactly that size; this never grows the file.
   */
  public void override(byte[] data, int length, int position) throws DSIOException {
    byte[] existingFile = read();
    System.arraycopy(data, 0, existingFile, position, length);
    write(existingFile);
  }

  private void write(byte[] data, boolean append)  throws DSIOException {
    FileOutputStream fos = null;

    if (trc.isCallEnabled()) trc.call("write", new Object[] {"data", data});

    try {
      if (!file.exists()) {
        file.createNewFile();
        if (trc.isTraceEnabled())
          trc.trace("The password database file does not exist, a new empty file is created");
      }
      // With append false the stream truncates, so write replaces the whole content while append
      // adds to the end.
      fos = new FileOutputStream(file, append);
      fos.write(data);
      //caching stuff
      lastCacheUpdate = System.currentTimeMillis();
    } catch (FileNotFoundException e) {
      throw new DSIOException(e, -532480000,
          1600);
    } catch (IOException e) {
      throw new DSIOException(e, -532480000,
          80);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          throw new DSIOException(e, -532480000,
              79);
        }
      }
      if (trc.isTraceEnabled())
        trc.trace("The password database file was successfully written");
      if (trc.isCallEnabled()) trc.ret("write");
    }
  }

  /**
   * return true if the file has been modified. If a file has been modified
   * we want to reload all the cached data.
   *  
   */
  public boolean isModified() {
    // Until the first read or write, lastCacheUpdate is -1, so this returns true even for a
    // missing file, whose lastModified is 0.
    long now = file.lastModified();
    if (trc.isDebugEnabled())
      trc.debug("Last Update = " + lastCacheUpdate + "    Now = " + now);
    if (now <= this.lastCacheUpdate)
      return false;
    else
      return true;
  }

  public String getFileName() {
    return fileName;
  }
}
