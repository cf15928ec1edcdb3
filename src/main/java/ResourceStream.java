/*
 * Finds a resource by name and reads it in blocks through a lazily opened reader. The constructor
 * checks whether "/name_0" is on the class path and stores the source name that is later given to
 * StreamBlockReader. ensureOpen must be called before readInt or readBytes, because until then the
 * reader is null. Opening the reader also reads and drops the first four-byte integer.
 */
import java.io.InputStream;

public final class ResourceStream {

   public StreamBlockReader reader;
   private NullTermString source;
   /**
    * Block size in bytes given to StreamBlockReader; 65536 is 64 KB.
    */
   private int bufferSize = 65536;
   public ResourceStream(NullTermString name) {
      super();
      NullTermString sourceName = new NullTermString('\0');
      NullTermString part = new NullTermString("/");
      NullTermString slashName = part.concat(name);
      NullTermString suffix = RecordCache.stringToBytes("_0");
      NullTermString firstBlock = slashName.concat(suffix);
      String path = RecordCache.toJavaString(firstBlock);
      // The MIDlet's class is used only to reach getResourceAsStream. The stream is opened just
      // to test whether the resource exists and is then closed.
      InputStream stream = GameGlobals.midlet.getClass().getResourceAsStream(path);
      boolean found = false;
      if(stream == null) {
         found = false;
      } else {
         found = true;

         try {
            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if(found) {
         part = new NullTermString('\0');
         sourceName.appendBytes(part.bytes);
      } else {
         part = new NullTermString('\0');
         sourceName.appendBytes(part.bytes);
      }

      sourceName.appendBytes(name.bytes);
      part = RecordCache.stringToBytes("");
      sourceName.appendBytes(part.bytes);
      this.source = sourceName;
   }

   /**
    * Opens the reader only once. The leading integer is read and dropped, so later reads start
    * after it.
    */
   public final void ensureOpen() {
      if(this.reader == null) {
         this.reader = new StreamBlockReader(this.source, this.bufferSize);
         this.readInt();
      }

   }

   /**
    * Reads four bytes and decodes them with RecordCache.readInt from a ByteReader at position 0.
    */
   public final int readInt() {
      byte[] bytes = new byte[4];
      this.reader.readBytes(bytes, 4);
      ByteReader bytesReader = new ByteReader();
      bytesReader.buffer = bytes;
      bytesReader.pos = 0;
      return RecordCache.readInt(bytesReader);
   }

   public final int readBytes(byte[] buf, int len) {
      return this.reader.readBytes(buf, len);
   }
}
