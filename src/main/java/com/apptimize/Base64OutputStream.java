package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data to another <tt>OutputStream</tt>, given in the constructor,
 * and encodes to or decodes from Base64 notation on the fly.
 */
public class Base64OutputStream extends FilterOutputStream {

  private boolean breakLines;   // Break lines after 76 characters
  private int options;          // Record options used to create the stream.
  private byte[] alphabet;      // Decoding table for the options
  private int bufferSize;       // Length of buffer (3 or 4)
  private byte[] buffer;        // Buffer used for the I/O
  private int position;         // Position within buffer
  private int lineLength;       // Characters written on the current line
  private boolean passThrough;  // Writes bytes through without encoding or decoding
  private byte[] encodeBuffer;  // Output of a single encoding or decoding step
  private boolean encode;       // Encodes when set, decodes otherwise

  private static final String[] STRINGS = new String[2];

  static {
    // String constants are stored XOR-encoded and decoded once at class load.
    String[] encoded = { "", "" };
    for (int index = 0; index < encoded.length; index++) {
      STRINGS[index] = decode(encoded[index]);
    }
  }

  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int key;
      switch (pos % 5) {
        case 0: key = 127; break;
        case 1: key = 7; break;
        case 2: key = 118; break;
        case 3: key = 38; break;
        default: key = 59; break;
      }
      chars[pos] = (char) (chars[pos] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Constructs a {@link Base64OutputStream}.
   *
   * @param out the <tt>OutputStream</tt> to which data will be written.
   * @param options bit flags for controlling Base64, see {@link Base64Codec}.
   */
  public Base64OutputStream(OutputStream out, int options) {
    super(out);
    this.breakLines = (options & 8) != 0;
    this.encode = (options & Base64Codec.ENCODE) != 0;
    this.bufferSize = this.encode ? 3 : 4;
    this.buffer = new byte[bufferSize];
    this.position = 0;
    this.lineLength = 0;
    this.passThrough = false;
    this.encodeBuffer = new byte[4];
    this.options = options;
    this.alphabet = Base64Codec.getDecodabet(options);
  }

  @Override
  public void write(int theByte) throws IOException {
    // Encoding suspended?
    if (passThrough) {
      this.out.write(theByte);
      return;
    }

    if (this.encode) {
      // Fill output buffer
      buffer[position++] = (byte) theByte;
      if (position < bufferSize) {
        return;
      }

      this.out.write(Base64Codec.encode3to4(encodeBuffer, buffer, bufferSize, options));

      // Keep track of how many chars have been written
      lineLength += 4;
      // If not suppressing line breaks ensure properly formatted chunks
      if (breakLines && lineLength >= 76) {
        this.out.write('\n');
        // Reset current line length
        lineLength = 0;
      }
      // After writing a buffer, reset it
      position = 0;

    } else if (this.alphabet[theByte & 0x7f] > -5) {
      // Meaningful Base64 character: fill input buffer
      buffer[position++] = (byte) theByte;
      if (position < bufferSize) {
        return;
      }

      int len = Base64Codec.decode4to3(buffer, 0, encodeBuffer, 0, options);
      out.write(encodeBuffer, 0, len);
      // After writing a buffer, reset it
      position = 0;
    } else if (this.alphabet[theByte & 0x7f] != -5){
      // Throws exception if characters are outside of the alphabet.
      throw new IOException(STRINGS[1]);
    }
  }

  @Override
  public void write(byte[] theBytes, int off, int len) throws IOException {
    // Encoding suspended?
    if (passThrough) {
      this.out.write(theBytes, off, len);
      return;
    }

    for (int i = 0; i < len; i++) {
      write(theBytes[off + i]);
    }
  }

  /**
   * Pads the buffer without closing the stream.
   *
   * @throws java.io.IOException if there's an error.
   */
  public void flushBuffer() throws IOException {
    if (position > 0) {
      if (this.encode) {
        out.write(Base64Codec.encode3to4(encodeBuffer, buffer, position, options));
        position = 0;
      } else {
        // Leftover input that does not form a complete Base64 block.
        throw new IOException(STRINGS[0]);
      }
    }
  }

  @Override
  public void close() throws IOException {
    // 1. Ensure that pending characters are written
    flushBuffer();
    // 2. Actually close the stream. Base class also calls flush().
    super.close();
    // 3. Drop references to the buffer and the underlying stream
    buffer = null;
    out = null;
  }

}
