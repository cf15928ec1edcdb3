import static org.junit.Assert.*;

import org.junit.Test;

public class ShortListTest {

    @Test
    public void growsByAFullStepAndRemovesByShifting() {
        ShortList list = new ShortList();
        list.ensureCapacity(3);
        // Capacity grows in steps of 32: 3 needs 32, and 33 needs 64.
        assertEquals(32, list.values.length);
        list.values[0] = 1; list.values[1] = 2; list.values[2] = 3;
        list.size = 3;
        list.ensureCapacity(33);
        assertEquals(64, list.values.length);
        assertEquals(3, list.values[2]);
        list.removeAt(0);
        assertEquals(2, list.size);
        assertEquals(2, list.values[0]);
        assertEquals(3, list.values[1]);
        // An index past size changes nothing and throws nothing.
        list.removeAt(5);
        assertEquals(2, list.size);
    }
}
