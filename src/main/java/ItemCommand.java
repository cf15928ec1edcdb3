/**
 * A byte command with codes 0, 1 and 2, each run against the root view. isReady performs it: 0
 * enables the panel and runs op 4 when the root view is dirty, else op 2; 1 runs op 3 only once
 * the pending blob is ready, else reports false; 2 disables the panel when top and cursor differ
 * and always reports true. Any other value reports false. peekByte maps 0, 1, 2 to 1, 2, 3 and
 * anything else to -1; isEmpty is true only for value 3.
 */
public final class ItemCommand extends ByteSlot
{
    public final byte readByte()
    {
        byte val = 0;
        return val;
    }

    public final boolean isEmpty()
    {

        boolean empty = false;
        if (this.value == 3)
        {
            empty = true;
        }

        return empty;
    }

    public final boolean isFull()
    {
        return false;
    }

    public final boolean isReady()
    {
        boolean result = false;
        switch (this.value)
        {
            case 0:
            	//update visibility for the panel
                RecordCache.getPanel().setEnabled(true);

                if (RecordCache.getRootView().dirty)
                {
                    result = RecordCache.getRootView().executeOp((byte) 4, -1);

                }
                else
                {
                    result = RecordCache.getRootView().executeOp((byte) 2, -1);
                }
                break;
            case 1:
            	// (command, intArg)
                if (RecordCache.getRootView().pendingBlob.isReady())
                {
                    result = RecordCache.getRootView().executeOp((byte) 3, -1);
                }
                break;
            case 2:
                PlayerState state = RecordCache.getRootView();
                boolean same = false;
                if (state.top == state.cursor)
                {
                    same = true;
                }

                if (!same)
                {
                	//update visibility
                    RecordCache.getPanel().setEnabled(false);
                }

                result = true;
                break;
        }

        return result;
    }

    public final byte peekByte()
    {
        byte result = -1;
        switch (this.value)
        {
            case 1:
                result = 2;
                break;
            case 0:
                result = 1;
                break;
            case 2:
                result = 3;
                break;
        }

        return result;
    }


}
