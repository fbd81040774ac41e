/*
 * Wraps the given stream in a four-byte pushback buffer. The constructor reads up to four bytes to
 * look for a byte order mark and records the matching encoding. It then pushes back any bytes read
 * past the mark, so the first read() returns the first content byte. All reads and close() go to
 * the pushback stream.
 */
package de.tordelia.wizepanel.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads past a Unicode byte order mark. getEncoding() names the encoding the mark shows, or the
 * default encoding when there is none.
 */
public class UnicodeInputStream extends InputStream {
    private static final int BOM_SIZE = 4;
    private final PushbackInputStream in;
    private final String encoding;

    public UnicodeInputStream(InputStream in, String defaultEnc) throws IOException {
        this.in = new PushbackInputStream(in, BOM_SIZE);
        byte[] bom = new byte[BOM_SIZE];
        // One read may return fewer than four bytes, or -1 on an empty stream, so every test below
        // checks n before using the bytes.
        int n = this.in.read(bom, 0, bom.length);
        int unread;
        // The UTF-32 tests come first because the UTF-32LE mark FF FE 00 00 begins with the
        // UTF-16LE mark FF FE and would otherwise match as UTF-16LE.
        if (n >= 4 && (bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00) && (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
            encoding = "UTF-32BE";
            unread = n - 4;
        } else if (n >= 4 && (bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) && (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
            encoding = "UTF-32LE";
            unread = n - 4;
        } else if (n >= 3 && (bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) && (bom[2] == (byte) 0xBF)) {
            encoding = "UTF-8";
            unread = n - 3;
        } else if (n >= 2 && (bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
            encoding = "UTF-16BE";
            unread = n - 2;
        } else if (n >= 2 && (bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
            encoding = "UTF-16LE";
            unread = n - 2;
        } else {
            encoding = defaultEnc;
            // With no mark, every byte read is content; on an empty stream n is -1, and Math.max
            // keeps unread at zero.
            unread = Math.max(n, 0);
        }
        if (unread > 0) {
            // The pushed-back bytes are the tail of bom. For EF BB BF 41, n is 4 and unread is 1,
            // so bom[3] is pushed back and the next read returns 0x41.
            this.in.unread(bom, n - unread, unread);
        }
    }

    public String getEncoding() {
        return encoding;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
