package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CGAffineTransformTest {
    @Test
    public void factoriesDecomposeIntoTheViewProperties() {
        CGAffineTransform scale = CGAffineTransform.makeScale(2, 3);
        assertEquals(2, scale.getScaleX(), 1e-5);
        assertEquals(3, scale.getScaleY(), 1e-5);
        assertEquals(0, scale.getRotation(), 1e-5);

        CGAffineTransform rotation = CGAffineTransform.makeRotation(90);
        assertEquals(90, rotation.getRotation(), 1e-4);
        assertEquals(1, rotation.getScaleX(), 1e-5);
        assertEquals(1, rotation.getScaleY(), 1e-5);

        CGAffineTransform combined = CGAffineTransform.makeScale(2, 2)
                .concat(CGAffineTransform.makeRotation(30))
                .concat(CGAffineTransform.makeTranslation(5, -4));
        assertEquals(2, combined.getScaleX(), 1e-5);
        assertEquals(30, combined.getRotation(), 1e-4);
        assertEquals(5, combined.tx, 1e-5);
        assertEquals(-4, combined.ty, 1e-5);
        assertTrue(CGAffineTransform.identity().isIdentity());
    }
}
