/**
 * Text field typed on the phone keypad. A digit key types the first character of its cycle;
 * pressing the same key again while that character is still pending steps to the next one, and
 * another key or idleTicks running out commits it. Key codes are action codes: 17 to 26 are the
 * digits 0 to 9, 10 deletes the last character, 16 switches between letters and digits, and 6
 * (down) commits the pending character at once. -119 is a press and -121 a release. Keys are
 * taken only while the field is enabled.
 */
public abstract class MultiTapInput extends Sprite
{
    // Characters of each digit key, in tap order; key 1 types the characters given to addChar.
    private static final String[] CYCLES = {
        " 0", "", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    // A pending character commits this many milliseconds after the last tap.
    private static final int COMMIT_DELAY = 1000;

    public WrappedText display;
    public boolean numericMode;
    /**
     * -1 means no key is pending.
     */
    public int lastKey = -1;
    /**
     * Milliseconds left until the pending character commits. A value of 0 or less means nothing is
     * pending.
     */
    public int idleTicks;
    public int cursorPos;
    private int tapIndex;
    private boolean upperCase;
    private boolean enabled;
    private NullTermString excluded;
    private NullTermString keyOne;

    public MultiTapInput()
    {
        this.display = new WrappedText();
        this.display.setParent(this);
        // Nothing is excluded, and key 1 types nothing until addChar gives it characters.
        this.excluded = new NullTermString('\0');
        this.keyOne = new NullTermString('\0');
    }

    public MultiTapInput(Sprite parent, TextLayout font, NullTermString text, short w, short h)
    {
        this.setParent(parent);
        this.setBounds((short) 0, (short) 0, w, h);
        this.display = new WrappedText(this, font, new NullTermString(text), w, h, (byte) 1);
        this.excluded = new NullTermString('\0');
        this.keyOne = new NullTermString('\0');
        // The cursor starts after the given text.
        this.cursorPos = RecordCache.cStringLength(this.display.text.bytes);
    }

    /**
     * The frame is drawn under the text, so the text is put back on top of it.
     */
    public final void attach(Widget frame)
    {
        frame.setParent(this);
        frame.setPosition((short) 0, (short) 0);
        this.display.setParent(this);
    }

    public final void updateVisibility(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * While set, letters are typed in upper case.
     */
    public final void setUpperCase(boolean upperCase)
    {
        this.upperCase = upperCase;
        if (this.idleTicks > 0)
        {
            // The pending character sits at cursorPos and is retyped in the new case; lastKey - 17
            // is its digit.
            this.display.text.bytes[this.cursorPos] = this.letterAt(this.lastKey - 17, this.tapIndex);
            this.refresh();
        }
    }

    /**
     * The character is no longer typed by any key.
     */
    public final void excludeChar(byte ch)
    {
        // A character is listed at most once.
        if (this.excluded.indexOf(ch, 0) == -1)
        {
            this.excluded.appendBytes(RecordCache.charToString(ch).bytes);
        }
    }

    /**
     * The character is typed again, and key 1 types it after the ones it had.
     */
    public final void addChar(byte ch)
    {
        int index = this.excluded.indexOf(ch, 0);
        if (index != -1)
        {
            // Only one copy is ever listed, so one delete removes it.
            this.excluded.delete(index, 1);
        }
        if (this.keyOne.indexOf(ch, 0) == -1)
        {
            this.keyOne.appendBytes(RecordCache.charToString(ch).bytes);
        }
    }

    public boolean handleDefaultEvent(Widget source, int type, int code)
    {
        // A disabled field passes every event on unhandled.
        if (!this.enabled)
        {
            return super.handleDefaultEvent(source, type, code);
        }
        if (type == -119)
        {
            if (code >= 17 && code <= 26)
            {
                this.typeKey(code);
                return true;
            }
            if (code == 10)
            {
                this.deleteLast();
                return true;
            }
            if (code == 16)
            {
                this.commit();
                this.numericMode = !this.numericMode;
                return true;
            }
        }
        // Down commits on release as well as on press, and is consumed either way.
        if ((type == -119 || type == -121) && code == 6)
        {
            this.commit();
            return true;
        }
        return super.handleDefaultEvent(source, type, code);
    }

    public void onTick(int elapsedMs, int deltaMs)
    {
        if (this.idleTicks > 0)
        {
            // commit moves the cursor past the pending character only while idleTicks is left
            if (this.idleTicks <= deltaMs)
            {
                this.commit();
            }
            // idleTicks may go below zero; only a value above zero counts as pending.
            this.idleTicks -= deltaMs;
        }
    }

    private void typeKey(int code)
    {
        int digit = code - 17;
        if (this.numericMode)
        {
            // In numeric mode the digit is final at once: nothing is left pending and the cursor
            // moves past it.
            this.commit();
            this.insert((byte) ('0' + digit));
            ++this.cursorPos;
            return;
        }
        // Every character of the cycle may be excluded, and then the key types nothing.
        int cycle = RecordCache.cStringLength(this.cycleOf(digit));
        int start = 0;
        // The same key while a character is pending removes that character and tries the next one.
        // On "abc2" successive taps give a, b, c, 2, then a again.
        if (code == this.lastKey && this.idleTicks > 0)
        {
            start = this.tapIndex + 1;
            this.display.text.delete(this.cursorPos, 1);
        }
        else
        {
            this.commit();
        }
        for (int i = 0; i < cycle; i++)
        {
            // The search wraps round the cycle. A character is skipped if it or its upper case is
            // excluded.
            int tap = (start + i) % cycle;
            byte ch = this.cycleOf(digit)[tap];
            if (this.excluded.indexOf(ch, 0) == -1 && this.excluded.indexOf(this.upper(ch), 0) == -1)
            {
                this.tapIndex = tap;
                this.lastKey = code;
                this.insert(this.letterAt(digit, tap));
                this.idleTicks = COMMIT_DELAY;
                // The field takes ticks only while a character is pending, and commit unregisters
                // it.
                if (!this.isRegistered())
                {
                    this.register();
                }
                return;
            }
        }
        // No character could be typed, so nothing is pending now.
        this.idleTicks = 0;
        this.lastKey = -1;
        this.refresh();
    }

    private byte[] cycleOf(int digit)
    {
        if (digit == 1)
        {
            // This returns a copy of keyOne. When keyOne is empty the cycle length is 0 and key 1
            // types nothing.
            return new NullTermString(this.keyOne).bytes;
        }
        return RecordCache.stringToBytes(CYCLES[digit]).bytes;
    }

    private byte letterAt(int digit, int tap)
    {
        byte ch = this.cycleOf(digit)[tap];
        return this.upperCase ? this.upper(ch) : ch;
    }

    private byte upper(byte ch)
    {
        if (ch >= 'a' && ch <= 'z')
        {
            return (byte) (ch - 'a' + 'A');
        }
        return ch;
    }

    /**
     * The character goes in at the cursor, which stays on it until it is committed.
     */
    private void insert(byte ch)
    {
        this.display.text.insert(this.cursorPos, ch);
        this.refresh();
    }

    private void commit()
    {
        if (this.idleTicks > 0)
        {
            this.idleTicks = 0;
            // The cursor steps past the pending character only if one was pending.
            ++this.cursorPos;
        }
        this.lastKey = -1;
        if (this.isRegistered())
        {
            this.unregister();
        }
    }

    private void deleteLast()
    {
        // A pending character is removed in place. Otherwise the character before the cursor goes,
        // and at position 0 nothing does.
        if (this.idleTicks > 0)
        {
            this.idleTicks = 0;
            this.display.text.delete(this.cursorPos, 1);
        }
        else if (this.cursorPos > 0)
        {
            --this.cursorPos;
            this.display.text.delete(this.cursorPos, 1);
        }
        this.commit();
        this.refresh();
    }

    /**
     * The text is laid out again and the scene holding the field is told of the change.
     */
    private void refresh()
    {
        this.display.setText(this.display.text, false);
        for (Sprite p = this.parent; p != null; p = p.parent)
        {
            // Only the nearest Listener ancestor is told.
            if (p instanceof Listener)
            {
                ((Listener) p).onTouch(this);
                return;
            }
        }
    }
}
