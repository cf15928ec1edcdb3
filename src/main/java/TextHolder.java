/**
 * Holds a name, set on creation to a NullTermString built from '\0'.
 */
public abstract class TextHolder {

  public NullTermString name;

  public TextHolder(){
    this.name = new NullTermString('\0');
  }

}
