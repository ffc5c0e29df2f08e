/*
 * Part of the local stand-in for the shop's server (see ShopServer): writes the plain placeholder
 * images (one solid colour each) and the captcha image (digits on a light ground) as PNG.
 */
package shopserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
    /** Digits 0-9 on a 3x5 grid, row by row. */
    private static final String[] FONT = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    static byte[] solid(int w, int h, int rgb) throws IOException {
        int[] px = new int[w * h];
        Arrays.fill(px, rgb);
        return encode(w, h, px);
    }

    static byte[] digits(String text) throws IOException {
        int s = 6, w = (text.length() * 4 + 1) * s, h = 7 * s;
        int[] px = new int[w * h];
        Arrays.fill(px, 0xf3efe0);
        for (int i = 0; i < text.length(); i++) {
            String glyph = FONT[text.charAt(i) - '0'];
            for (int g = 0; g < 15; g++) {
                if (glyph.charAt(g) != '1') continue;
                int x0 = (1 + i * 4 + g % 3) * s, y0 = (1 + g / 3) * s;
                for (int y = y0; y < y0 + s; y++) Arrays.fill(px, y * w + x0, y * w + x0 + s, 0x1a237e);
            }
        }
        return encode(w, h, px);
    }

    static byte[] encode(int w, int h, int[] px) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int c = px[y * w + x];
                    z.write(c >> 16);
                    z.write(c >> 8);
                    z.write(c);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(head);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", head.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
