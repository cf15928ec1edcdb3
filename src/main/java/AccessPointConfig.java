/**
 * Holds four fixed names as NullTermString values, each built in the constructor from a plain
 * string turned into bytes by RecordCache.stringToBytes, ready for other code to read.
 */
public final class AccessPointConfig
{
  public NullTermString staticName;
  public NullTermString wapName;
  public NullTermString wapStaticName;
  public NullTermString nullName;

  public AccessPointConfig()
  {
    this.staticName = new NullTermString(RecordCache.stringToBytes("static"));
    this.wapName = new NullTermString(RecordCache.stringToBytes("wap"));
    this.wapStaticName = new NullTermString(RecordCache.stringToBytes("wapstatic"));
    new NullTermString(RecordCache.stringToBytes(""));
    this.nullName = new NullTermString(RecordCache.stringToBytes("NULL"));
  }
}
