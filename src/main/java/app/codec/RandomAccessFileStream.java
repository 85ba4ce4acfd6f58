package app.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * OutputStream over a RandomAccessFile opened "rw", so callers can seek back and read. "rw"
 * creates a missing file and does not truncate an existing one, so the constructor empties it.
 */
public final class RandomAccessFileStream extends OutputStream
{
    private RandomAccessFile file;
    
    public RandomAccessFileStream(String filename) throws IOException
    {
        file = new RandomAccessFile(filename, "rw");
        file.setLength(0);
    }
    
    @Override
    protected final void finalize()
    {
        if (file != null)
            close();
    }
    
    public final long getPosition() throws IOException
    {
        return file.getFilePointer();
    }
    
    public final int readInto(byte[] buffer, int off, int len) throws IOException
    {
        return file.read(buffer, off, len);
    }
    
    public final void seekTo(long pos) throws IOException
    {
        file.seek(pos);
    }
    
    @Override
    public final void close()
    {
        try
        {
            // file is set to null only after a successful close; finalize checks it, and a
            // second close does nothing.
            if (file != null)
                file.close();
            file = null;
        }
        catch (IOException e)
        {
            // close declares no checked exception here, so the IOException is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so any Throwable passes through. The return type
        // lets callers write throw.
        throw (T) thrown;
    }

    /**
     * RandomAccessFile writes go straight to the file, so there is nothing to flush here.
     */
    @Override
    public void flush()
    {
    }

    @Override
    public void write(int c) throws IOException
    {
        file.write(c);
    }

    @Override
    public void write(byte[] buf) throws IOException
    {
        file.write(buf);
    }

    @Override
    public void write(byte[] buf, int ofs, int size) throws IOException
    {
        file.write(buf, ofs, size);
    }
}
