/*
 * Converts a YUV frame into opaque ARGB pixels, one int per pixel in row-major order. The frame
 * holds a full-size luma plane followed by interleaved V/U byte pairs.
 */
package net.jalsavo.papyrus.basekit;

public class ImageConv {

    public static void Yuv420ToRgb8888(byte[] src, int[] dst, int width, int height) {
        int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            // Each chroma row serves two luma rows, so row j starts at frameSize + (j/2)*width; u
            // and v are read at even columns and reused for the next odd column.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & ((int)src[yp])) - 16;
                if (y < 0) {
                    y = 0;
                }
                if ((i & 1) == 0) {
                    v = (0xff & src[uvp++]) - 128;
                    u = (0xff & src[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Channels are clamped to 18 bits, and the shifts then keep their top 8 bits. E.g.
                // y byte 235 with neutral chroma gives 219*1192 = 261048, and 261048 >> 10 = 254,
                // so the pixel is 0xFFFEFEFE.
                r = Math.max(0, Math.min(r, 262143));
                g = Math.max(0, Math.min(g, 262143));
                b = Math.max(0, Math.min(b, 262143));

                dst[yp] = 0xff000000 |
                        ((r << 6) & 0xff0000) |
                        ((g >> 2) & 0xff00) |
                        ((b >> 10) & 0xff);
            }
        }
    }
}
