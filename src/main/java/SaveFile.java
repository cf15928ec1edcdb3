/**
 * Saves and loads four ByteWriter entries as one record: a fixed marker int, a sequence int, then
 * for each entry a flag int followed by the entry's size in bytes. sync with a nonzero argument
 * writes only when some entry is dirty. sync with zero reads the record when the store can be
 * opened, and accepts it only if the marker matches. Entries that are written or read are left
 * clean and rewound.
 */
public final class SaveFile {
    private int entryCount;
    private int sequence;
    private ByteWriter[] entries = null;

    public NullTermString path;

    public SaveFile( NullTermString path, ByteWriter[] writers )
    {
        this.path = new NullTermString( path );

        // The count is fixed at 4, so writers must hold at least four entries.
        this.entryCount = 4;
        this.entries = writers;
    }

    private int computeSize() {
        // Eight header bytes, plus four per flag, plus each entry's size: sizes 10, 20, 0 and 5
        // give 8 + 14 + 24 + 4 + 9 = 59.
        int total = 8;
        for ( int index = 0; index < this.entryCount; ++index )
        {
            total += 4 + this.entries[ index ].size;
        }
        return total;
    }

    public final void clearFlags() {
        for ( int i = 0; i < this.entryCount; ++i )
        {
            this.entries[i].setFlag(false);
        }
    }

    public final boolean sync( int write )
    {
      if(write != 0){

        // begin save
        boolean hasDirty = false;
        for ( int index = 0; index < this.entryCount; ++index )
        {
            if ( this.entries[index].dirty )
            {
                hasDirty = true;
                break;
            }
        }
        if ( hasDirty )
        {
            int size = this.computeSize();
            // record header marker
            int magic = -536178824;
            RecordBlob blob = new RecordBlob(this.path, (byte) 1, size);
            blob.writeInt(magic);

            // The pre-increment makes each save's number one higher than the last number saved or
            // loaded.
            blob.writeInt(++this.sequence);

            for ( int j = 0; j < this.entryCount; ++j )
            {
                ByteWriter entry = this.entries[j];
                entry.position = 0;
                blob.writeInt(entry.flagState ? 1 : 0);
                blob.transfer(entry.buffer, entry.size);
                entry.dirty = false;
            }
            blob.reset();
        }
        // end save
      }
      else {
        // begin load
        if( GameGlobals.canOpenRecordStore( this.path ) )
        {
          int size = this.computeSize();
          int magic = -536178824;
          RecordBlob blob = new RecordBlob( this.path, (byte) 0, size );

          // Flags are cleared first, so a record that is invalid or has the wrong marker leaves
          // every flag false.
          this.clearFlags();

          if ( blob.valid && blob.readInt() == magic )
          {
            this.sequence = blob.readInt();
            for(int j = 0; j < this.entryCount; j++){
              ByteWriter entry = this.entries[j];
              entry.position = 0;
              entry.setFlag( blob.readInt() == 1 );

              // Each offset depends on the sizes of all earlier entries, so the sizes must match
              // those used when saving.
              System.arraycopy( blob.data, blob.pos, entry.buffer, 0, entry.size );
              blob.pos += entry.size;

              entry.dirty = false;
            }
          }

          blob.reset();
        }
        // end load
      }
        return true;
    }

    public final ByteWriter entryAt(int i) {
        ByteWriter entry = this.entries[i];
        entry.position = 0;
        return entry;
    }
}
