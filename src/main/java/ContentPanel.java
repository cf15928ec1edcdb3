/**
 * Entry that owns one NullTermString, content, built from a zero character in the constructor.
 */
public final class ContentPanel extends EntryBase
{
	public NullTermString content;

	public ContentPanel( int index )
	{
		super( index );
		content = new NullTermString( '\0' );
	}
}
