/**
 * Reads an int table once from a resource named by a copied string: the constructor copies the
 * source and calls loadData, which skips two header ints, reads a signed short count and then that
 * many ints.
 */
public final class DataTable
{
    private NullTermString source;
    public int[] values;
    public ResourceReader reader;


    public DataTable(final NullTermString source)
    {
        values = null;
        this.source = new NullTermString(source);
        loadData();
    }


    public final void loadData()
    {
        if ( reader == null )
        {
            reader = new ResourceReader(source);
            final SerialObject stream = new SerialObject();
            stream.reader = reader;
            stream.reader.readInt();
            stream.reader.readInt();
            final short entryCount = stream.readShort();
            // The array has one slot more than the count, so its last slot stays zero.
            values = new int[entryCount + 1];

            int index = 0;
            while ( index < entryCount )
            {
                values[index] = stream.reader.readInt();
                ++index;
            }
        }
    }
}
