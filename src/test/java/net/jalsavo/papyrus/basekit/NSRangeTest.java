package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NSRangeTest {
    @Test
    public void rangeCoversLocationUpToButNotIncludingMax() {
        NSRange range = new NSRange(10, 5);
        assertEquals(15, range.getMax());
        assertTrue(range.containsLocation(10));
        assertTrue(range.containsLocation(14));
        assertFalse(range.containsLocation(15));
        assertFalse(range.containsLocation(9));
        assertFalse(new NSRange(3, 0).containsLocation(3));
    }

    @Test
    public void rangesAreEqualByValue() {
        assertEquals(new NSRange(2, 3), new NSRange(2, 3));
        assertEquals(new NSRange(), new NSRange(0, 0));
        assertNotEquals(new NSRange(2, 3), new NSRange(2, 4));
    }
}
