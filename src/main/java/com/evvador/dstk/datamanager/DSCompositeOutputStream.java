/*
 * Presents a stream layered over another as one OutputStream, mostly a Bouncy Castle PGP
 * encryption or compression generator opened over the caller's stream, so both layers can be
 * written and closed together. Writes, flush, equals, hashCode and toString all go to the outer
 * stream alone.
 */
package com.evvador.dstk.datamanager;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;

class DSCompositeOutputStream extends OutputStream {

  private OutputStream outerStream;

  private OutputStream innerStream;

  private PGPEncryptedDataGenerator encryptedGenerator;

  private PGPCompressedDataGenerator compGenerator;

  public DSCompositeOutputStream(PGPEncryptedDataGenerator gen, OutputStream out, byte[] buffer)
      throws IOException, PGPException {
    encryptedGenerator = gen;
    // out is also kept as the inner stream so that close reaches it after the generator's layer.
    outerStream = gen.open(out, buffer);
    innerStream = out;
  }

  public DSCompositeOutputStream(PGPCompressedDataGenerator gen, OutputStream out)
      throws IOException {
    compGenerator = gen;
    outerStream = gen.open(out);
    innerStream = out;
  }

  public DSCompositeOutputStream(OutputStream out1, OutputStream out2) {
    outerStream = out1;
    innerStream = out2;
  }

  /**
   * The generator is closed first so it can finish its layer while the inner stream is still open;
   * the outer and inner streams are closed after it, so the caller's own stream ends up closed
   * too.
   */
  public void close() throws IOException {
    if (encryptedGenerator != null) {
      encryptedGenerator.close();
    }
    if (compGenerator != null) {
      compGenerator.close();
    }
    outerStream.close();
    innerStream.close();
  }

  /**
   * Compares obj with the outer stream rather than with this wrapper.
   */
  public boolean equals(Object obj) {
    return outerStream.equals(obj);
  }

  public void flush() throws IOException {
    outerStream.flush();
  }

  public int hashCode() {
    return outerStream.hashCode();
  }

  public String toString() {
    return outerStream.toString();
  }

  public void write(byte[] b, int off, int len) throws IOException {
    outerStream.write(b, off, len);
  }

  public void write(byte[] b) throws IOException {
    outerStream.write(b);
  }

  public void write(int b) throws IOException {
    outerStream.write(b);
  }
}
