import java.io.InputStream;

/**
 * Stream over a packed resource named "/name_0".
 */
public final class ResourceStream {

   public StreamBlockReader reader;
   private NullTermString source;
   private int bufferSize = 65536;
   public ResourceStream(NullTermString name) {
      super();
      NullTermString temp1 = new NullTermString('\0');
      NullTermString temp2 = new NullTermString("/");
      NullTermString temp3 = temp2.concat(name);
      NullTermString temp4 = RecordCache.stringToBytes("_0");
      NullTermString temp5 = temp3.concat(temp4);
      String temp6 = RecordCache.toJavaString(temp5);
      // The MIDlet's class is used only to reach getResourceAsStream. The stream is opened just
      // to test whether the resource exists and is then closed.
      InputStream stream = GameGlobals.midlet.getClass().getResourceAsStream(temp6);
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
         temp2 = new NullTermString('\0');
         temp1.appendBytes(temp2.bytes);
      } else {
         temp2 = new NullTermString('\0');
         temp1.appendBytes(temp2.bytes);
      }

      temp1.appendBytes(name.bytes);
      temp2 = RecordCache.stringToBytes("");
      temp1.appendBytes(temp2.bytes);
      this.source = temp1;
   }

   /**
    * Opens the stream lazily and skips the leading 4-byte int.
    */
   public final void ensureOpen() {
      if(this.reader == null) {
         this.reader = new StreamBlockReader(this.source, this.bufferSize);
         this.readInt();
      }

   }

   /**
    * Always reads exactly 4 bytes and decodes them with RecordCache.readInt.
    */
   public final int readInt() {
      byte[] ret_val = new byte[4];
      int len=4;
      this.reader.readBytes(ret_val, len);
      ByteReader rbuf = new ByteReader();
      rbuf.buffer = ret_val;
      rbuf.pos = 0;
      int ret_val2 = RecordCache.readInt(rbuf);
      return ret_val2;
   }

   public final int readBytes(byte[] buf, int len) {
      int bytesRead = this.reader.readBytes(buf, len);
      return bytesRead;
   }
}
