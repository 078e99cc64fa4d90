package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DataUtilsTest {
    @Test
    public void buildsAndReshapesByteData() {
        byte[] body = DataUtils.appendData(new byte[0], new byte[] {1, 2});
        body = DataUtils.appendData(body, null);
        body = DataUtils.appendData(body, new byte[] {3});
        assertArrayEquals(new byte[] {1, 2, 3}, body);

        assertArrayEquals(new byte[] {1, 2}, DataUtils.resizeData(body, 2));
        assertArrayEquals(new byte[] {1, 2, 3, 0}, DataUtils.resizeData(body, 4));
        assertSame(body, DataUtils.resizeData(body, 3));

        byte[] iv = new byte[4];
        DataUtils.copyData(new byte[] {9, 8, 7, 6, 5}, 1, 3, iv, 1);
        assertArrayEquals(new byte[] {0, 8, 7, 6}, iv);

        assertArrayEquals(new byte[] {4, 5}, DataUtils.getDataWithArray(new ArrayList<Byte>(Arrays.asList((byte) 4, (byte) 5))));
    }

    @Test
    public void readsAStreamToItsEndOrGivesNullOnFailure() {
        byte[] data = new byte[40000];
        data[39999] = 7;
        assertArrayEquals(data, DataUtils.getDataWithStream(new ByteArrayInputStream(data)));
        assertNull(DataUtils.getDataWithStream(new InputStream() {
            public int read() throws IOException {
                throw new IOException();
            }
        }));
    }
}
