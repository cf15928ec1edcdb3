/**
 * Holds a byte array fetched through a loader that the source gives for kind 4 and this id. reset
 * checks the loader and, once it is ready, reads a length prefix, copies that many bytes into data
 * and releases the loader. update releases the loader and discards the data.
 */
public final class StreamedResource extends UpdatableComponent {

  public byte[] data;
  private BaseAction loader;

  public StreamedResource(int id, ResourceSource source){
    super(id, source);
    data = null;
    loader = source.load(4, id);
  }

  public final boolean isReady(){
    return (data != null);
  }

  public final void reset(){
    if (isReady() || (loader == null)) {
      return;
    }
    loader.reset();
    if (!loader.isReady()) {
      return;
    }
    ByteReader reader = loader.timer;
    reader.pos = 0;
    byte[] buf = new byte[RecordCache.readInt(reader)];
    reader.transfer(buf, buf.length);
    data = buf;
    releaseLoader();
  }

  public final void update(){
    releaseLoader();
    data = null;
  }

  private void releaseLoader(){
    if (loader != null) {
      loader.owner.release(loader);
      loader = null;
    }
  }

}
