/*
 * Loads one entry of a packed resource into memory on demand. The first reset reads the entry
 * count and the offset table into the ModelHolder, then closes the reader. Each reset that is not
 * yet ready seeks to the entry given by priority, reads its declared size and a compression flag,
 * and either unpacks or copies the bytes into data. It then points the inherited timer reader at
 * them. isReady compares the loaded byte count with the declared size, and update drops the buffer
 * again. Read failures surface as OutOfMemoryError.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LazyTextureLoader extends BaseAction
{
    private ModelHolder source;
    private byte data[];
    private int loadedSize;

    public LazyTextureLoader(ModelHolder src, int type, int priority, ResourceSource resourceSource)
    {
        super(priority, resourceSource);
        data = null;
        source = src;
    }

    public final boolean isReady()
    {
        // loadedSize is -1 during a load and after update, so a partial or released buffer is
        // never reported as ready.
        return data != null && loadedSize == lifetime;
    }

    public final void reset()
    {
        if(!isReady())
        {
            // The table is stored on source, so a count of 0 means it has not been read yet. An
            // empty table would be read again on each call.
            if(source.count == 0) // only read index list once
            {
                // Read the item count then the offset of each item
                ResourceStream stream = source.holder;
                stream.ensureOpen();
                // The entry count sits at byte 4, followed by one int offset per entry.
                stream.reader.seek(4);
                source.count = stream.readInt();
                source.items = new int[source.count];
                for(int i = 0; i < source.count; i++)
                {
                    source.items[i] = stream.readInt(); // offset of item i
                }
                stream = source.holder;
                if(stream.reader != null)
                {
                    StreamBlockReader reader = stream.reader;
                    // The reader is reset, closed and detached, so the ensureOpen call just below
                    // opens a fresh one.
                    reader.pos = -1;
                    reader.blockEnd = -1;
                    reader.blockIndex = -1;
                    reader.close();
                    stream.reader = null;
                }
            }
            ResourceStream stream = source.holder;
            stream.ensureOpen();
            // priority doubles as the entry index, so it must lie between 0 and count - 1.
            stream.reader.seek(source.items[priority]);
            stream.readInt();
            // declared byte count
            int size = stream.readInt();

            // Read the compression flag byte, moving to the next chunk when the current one is used up
            StreamBlockReader reader = stream.reader;
            // The flag byte is read straight from the block's stream, so the step to the next
            // block and the pos increment at 605 are done by hand.
            if(reader.pos >= reader.blockEnd)
            {
                reader.close();
                reader.blockIndex++;
                reader.openBlock(reader.blockIndex);
            }
            byte flag[] = reader.scratch;
            readFlag:
            {
                try
                {
                    int read;
                    do
                    {
                        // Reads of zero bytes are retried, and only -1 ends the loop without a
                        // byte.
                        if((read = reader.stream.read(flag, 0, 1)) > 0)
                        {
                            break readFlag;
                        }
                    }
                    while(read >= 0);
                    // End of stream throws here and is reported as OutOfMemoryError, like a short
                    // read below.
                    throw new IOException();
                }
                catch(Exception e)
                {
                    throw new OutOfMemoryError();
                }
            }
            reader.pos++;
            boolean compressed = flag[0] != 0; // 1 = compressed

            // Release the old buffer if the size changed
            if(data != null && lifetime != size)
            {
                // update also nulls data, so when size is 0 here no buffer is left, and the check
                // at 651 throws.
                update();
            }
            if(size != 0) // 0 = reuse existing buffer
            {
                data = new byte[size];
            }
            lifetime = size;
            // lifetime now holds the declared size. loadedSize stays -1 until the bytes are in, so
            // isReady stays false meanwhile.
            loadedSize = -1;
            if(compressed)
            {
                // Fetch the packed blob, then unpack it into the buffer
                byte packed[] = new byte[stream.readInt()];
                stream.readBytes(packed, packed.length);
                byte out[] = data;
                int total = lifetime;
                try
                {
                    InputStream inputStream = new PackedInputStream(new ByteArrayInputStream(packed, 0, total));
                    int remaining = total;
                    int offset = 0;
                    // Read counts are added up until lifetime bytes have filled out.
                    while(remaining > 0)
                    {
                        int read = inputStream.read(out, offset, total - offset);
                        remaining -= read;
                        offset += read;
                    }
                    inputStream.close();
                }
                catch(Exception ex)
                {
                    System.out.println(ex);
                    throw new OutOfMemoryError();
                }
                data = out;
                loadedSize = lifetime;
            }
            else
            {
                loadedSize = stream.readBytes(data, lifetime);
            }
            if(data == null || loadedSize != lifetime) // bail out if truncated
            {
                throw new OutOfMemoryError();
            }
            System.gc();
            // The inherited timer reader is given the new buffer from position 0.
            ByteReader dataReader = timer;
            dataReader.buffer = data;
            dataReader.pos = 0;
        }
    }

    public final void update()
    {
        // Drop references to the loaded buffer
        ByteReader dataReader = timer;
        // Both the reader and this loader let go of the buffer. loadedSize returns to -1, so
        // isReady is false until the next reset.
        dataReader.buffer = null;
        dataReader.pos = 0;
        data = null;
        loadedSize = -1;
    }
}
