/**
 * Screen that hosts a ModeScreen titled from string resId in table 884763, with any "%%%%" in that
 * string replaced by text when text is given. It lists two items labelled by strings 7 and 8,
 * carrying countA and countB. Each shorter constructor chains down to the full one, leaving text
 * null.
 */
public class SendMessageTask extends ContentScreen {
    private int countA;
    private int countB;
    public int priority;
    private NullTermString text;
    private int resId;
    private int state;

    public SendMessageTask(int screenId, int group, int countA, int countB, int resId, int reserved, NullTermString text) {
        super(screenId, group);
        this.countA = countA;
        this.countB = countB;
        // -74 becomes the content screen's keyCode and is passed to rightBar.applyState.
        this.priority = -74;
        this.resId = resId;
        this.state = 0;
        this.text = text;
    }

    @Override
    public final GameScreen createContent() {
        return new ModeScreen();
    }

    public void initControl() {
        rightBar.applyState(state, priority);
    }

    public SendMessageTask(int screenId, int countA, int countB, int resId) {
        this(screenId, 884763, countA, countB, resId, (byte)0);
    }

    /**
     * The group argument is ignored; 884763 is always passed on.
     */
    private SendMessageTask(int screenId, int group, int countA, int countB, int resId, byte unused) {
        this(screenId, 884763, countA, countB, resId);
    }

    private SendMessageTask(int screenId, int group, int countA, int countB, int resId) {
        this(screenId, group, countA, countB, resId, 0, null);
    }

    @Override
    public void onAttach() {
        super.onAttach();
        this.initControl();
        // The cast relies on createContent returning a ModeScreen.
        ModeScreen screen = (ModeScreen)this.content;
        screen.keyCode = priority;
        screen.parentScreen = this;
        // Like the other content screens, the dialog is shown inside this screen's root.
        screen.setParent(this.root);
        // Sets the plain title of string resId first; the string below replaces it.
        screen.setTitle(RecordCache.getText(884763, resId));
        if(text != null) {
            NullTermString template = RecordCache.getText(884763, resId);
            NullTermString placeholder = new NullTermString("%%%%");
            NullTermString message = new NullTermString(template);
            message.replaceAll(placeholder, text);
            screen.setTitle(message);
        } else {
            screen.setTitle(RecordCache.getText(884763, resId));
        }

        // Exactly two entries are created, one for countA and one for countB.
        screen.menuList.setCount(2);
        screen.createItem(RecordCache.getText(884763, 7), countA);
        screen.createItem(RecordCache.getText(884763, 8), countB);
        screen.onEnter();
    }
}
