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

  /**
   * Polls the loader. Once it is ready, the payload is copied into data and the loader released,
   * so later calls return at once.
   */
  public final void reset(){
    if (isReady() || (loader == null)) {
      return;
    }
    loader.reset();
    if (!loader.isReady()) {
      return;
    }
    BaseAction action = loader;
    ByteReader rd = action.timer;
    rd.pos = 0;
    // The stream starts with an int length, followed by that many payload bytes.
    byte[] buf = new byte[RecordCache.readInt(action.timer)];
    rd.transfer(buf, buf.length);
    data = buf;
    releaseLoader();
  }

  /**
   * Drops both data and loader, so reset can never reload afterwards.
   */
  public final void update(){
    releaseLoader();
    data = null;
  }

  private void releaseLoader(){
    if (loader != null) {
      if (loader != null) {
        BaseAction action = this.loader;
        action.owner.release(action);
      }
      loader = null;
    }
  }

}
