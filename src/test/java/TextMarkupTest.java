import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A text widget's font tags: "<n>" opens font n, "</>" goes back to the enclosing font, and the
 * tags are stripped from the text drawn.
 */
public class TextMarkupTest {

    @Test
    public void closingTagAtTheOuterLevelStaysInTheBaseFont() {
        WrappedText text = new WrappedText();
        text.visible = false;                       // no game runs here: nothing to redraw
        // The second "</>" has no enclosing font to return to. The text stays in the base font and
        // the tag is still stripped.
        text.setText(new NullTermString("<1>Go</> on</>"), true);
        assertEquals("Go on", RecordCache.toJavaString(text.text));
    }
}
