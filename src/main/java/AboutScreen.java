/**
 * Builds a message box each time the screen attaches. The body text joins strings 4 and 6 of the
 * screen's resource model, a version string checked against the MIDlet-Version application
 * property, and string 5, with newlines between them. The MessageBox made by createContent then
 * gets fixed layout settings and two entries: an upper-cased heading with tag-expanded text, then
 * an upper-cased title with the assembled body.
 */
public final class AboutScreen extends ContentScreen {
    public AboutScreen() {
        super(15, 786456);
    }

    public final void onAttach() {
        super.onAttach();
        NullTermString body = new NullTermString('\0');
        SerialObject strings = resource.model;
        body.appendBytes
	    (((NullTermString) strings.getValue(4)).bytes);
        body.appendBytes(new NullTermString("\n").bytes);
        body.appendBytes
	    (((NullTermString) strings.getValue(6)).bytes);
        // The expected version is assembled from a fixed byte pattern around a dot separator, not
        // read from the model.
        NullTermString dot = new NullTermString(RecordCache.stringToBytes("."));
        NullTermString pattern = new NullTermString((byte) 1);
        pattern.appendBytes(dot.bytes);
        pattern.appendBytes(new NullTermString((byte) 37).bytes);
        pattern.appendBytes(dot.bytes);
        pattern.appendBytes(new NullTermString().bytes);
        NullTermString version = new NullTermString(pattern);
        NullTermString versionText;
        // A MIDlet-Version that differs from the built version text is marked with "-Error".
        if (new NullTermString(RecordCache.getAppProperty
				(RecordCache.stringToBytes("MIDlet-Version")))
	    .contentEquals(version))
            versionText = version;
        else {
            // The suffix is appended to version in place, so versionText is the same object in
            // both branches and the body receives a copy built from it.
            version.appendBytes(RecordCache.stringToBytes("-Error").bytes);
            versionText = version;
        }
        body.appendBytes(new NullTermString(versionText).bytes);
        body.appendBytes(new NullTermString("\n").bytes);
        body.appendBytes
	    (((NullTermString) strings.getValue(5)).bytes);
        NullTermString title = new NullTermString('\0');
        title.append(new NullTermString
		     (RecordCache.getText
		      (1015839, 2)));
        title.toUpperCase();
        MessageBox box = (MessageBox) content;
        // lineCount must be set before the lines array below, which is sized from it.
        box.lineCount = 2;
        box.sound = this;
        box.panel.resetScroll();
        box.setParent(root);
        box.setTitle(RecordCache.getText(983070, 12));
        box.panel.setCount(1);
        RecordCache.setupPanels(box.buttons, false, 6, 6, 5, 6);
        // Any earlier lines are replaced by a fresh array of lineCount strings, each holding one
        // space, and the list count is kept equal to that line count.
        if (box.lines != null)
            box.lines = null;
        box.lines = RecordCache.newStrings(box.lineCount);
        for (int i = 0; i < box.lineCount; i++)
            box.lines[i].append(new NullTermString(" "));
        box.list.setCount(box.lineCount);
        NullTermString heading
	    = (NullTermString) strings.getValue(2);
        NullTermString headingText
	    = (NullTermString) strings.getValue(3);
        NullTermString headingTitle
	    = new NullTermString('\0');
        headingTitle.append(heading);
        headingTitle.toUpperCase();
        // Only the heading text has its tags expanded; the body strings go in as they were joined.
        box.addEntry(headingTitle,
                     GameGlobals.expandTags
                     (new NullTermString(headingText)));
        box.addEntry(title, body);
        box.onEnter();
        leftBar.applyState(-1, 0);
        rightBar.applyState(0, -74);
    }

    public final GameScreen createContent() {
        return new MessageBox();
    }
}
