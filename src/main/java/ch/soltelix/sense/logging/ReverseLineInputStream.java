package ch.soltelix.sense.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Yields the lines of a file from the last to the first, each ended by '\n', so that a reader's
 * readLine() returns the newest line first. The file is read backwards in blocks.
 */
public class ReverseLineInputStream extends InputStream {
    private static final int BLOCK_SIZE = 4096;

    private final RandomAccessFile mFile;
    /** End (exclusive) of the part of the file whose lines are not yet handed out. */
    private long mEnd;
    private byte[] mLine = new byte[0];
    private int mLinePos;

    public ReverseLineInputStream(File file) throws FileNotFoundException {
        mFile = new RandomAccessFile(file, "r");
        mEnd = file.length();
    }

    @Override
    public int read() throws IOException {
        if (mLinePos == mLine.length && !nextLine()) {
            return -1;
        }
        return mLine[mLinePos++] & 0xff;
    }

    /**
     * Loads the line that ends at mEnd into mLine, without its line break, and adds '\n'.
     */
    private boolean nextLine() throws IOException {
        if (mEnd <= 0) {
            return false;
        }
        long end = mEnd;
        mFile.seek(end - 1);
        if (mFile.read() == '\n') {
            end--;
        }
        long start = end;
        byte[] block = new byte[BLOCK_SIZE];
        search:
        while (start > 0) {
            int len = (int) Math.min(BLOCK_SIZE, start);
            mFile.seek(start - len);
            mFile.readFully(block, 0, len);
            for (int i = len - 1; i >= 0; i--) {
                if (block[i] == '\n') {
                    start = start - len + i + 1;
                    break search;
                }
            }
            start -= len;
        }
        int length = (int) (end - start);
        mLine = new byte[length + 1];
        mFile.seek(start);
        mFile.readFully(mLine, 0, length);
        mLine[length] = '\n';
        mLinePos = 0;
        mEnd = start;
        return true;
    }

    @Override
    public void close() throws IOException {
        mFile.close();
    }
}
