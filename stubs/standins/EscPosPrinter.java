// Stand-in for the Bluetooth ESC/POS receipt printer: it reads the bytes that reached it over RFCOMM
// as a printer would (init, GS v 0 raster bands, feed, cut), writes what it printed as a PNG image,
// and sums it up in one line.
package standins;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Reads only ESC @, ESC d, GS V 66 and GS v 0; any other byte, even plain text a printer would
 * print, throws instead.
 */
public final class EscPosPrinter {
  private EscPosPrinter() {}

  public static String print(byte[] data, File image) throws IOException {
    boolean init = false, cut = false;
    int bands = 0, feed = 0, width = 0;
    List<byte[]> rows = new ArrayList<>();
    for (int i = 0; i < data.length; ) {
      int command = (data[i] & 255) << 8 | (i + 1 < data.length ? data[i + 1] & 255 : 0);
      if (command == 0x1b40) { init = true; i += 2; }
      else if (command == 0x1b64 && i + 2 < data.length) { feed += data[i + 2] & 255; i += 3; }
      else if (command == 0x1d56 && i + 3 < data.length && data[i + 2] == 66) { cut = true; i += 4; }
      else if (command == 0x1d76 && i + 7 < data.length && data[i + 2] == 48) {
        // The mode byte at i + 3 is skipped, so double-width or double-height bands come out at
        // normal size here.
        int bytesPerRow = (data[i + 4] & 255) | (data[i + 5] & 255) << 8, height = (data[i + 6] & 255) | (data[i + 7] & 255) << 8;
        if (i + 8 + bytesPerRow * height > data.length) throw new IOException("Raster band cut short at byte " + i);
        for (int y = 0; y < height; y++) {
          byte[] row = new byte[bytesPerRow];
          System.arraycopy(data, i + 8 + y * bytesPerRow, row, 0, bytesPerRow);
          rows.add(row);
        }
        width = Math.max(width, bytesPerRow * 8);
        bands++;
        i += 8 + bytesPerRow * height;
      } else throw new IOException("Unknown ESC/POS command at byte " + i);
    }
    if (!rows.isEmpty()) {
      BufferedImage paper = new BufferedImage(width, rows.size(), BufferedImage.TYPE_BYTE_BINARY);
      for (int y = 0; y < rows.size(); y++)
        for (int x = 0; x < width; x++) {
          byte[] row = rows.get(y);
          boolean dot = x / 8 < row.length && (row[x / 8] & (128 >> (x % 8))) != 0;
          paper.setRGB(x, y, dot ? 0xff000000 : 0xffffffff);
        }
      ImageIO.write(paper, "png", image);
    }
    return (init ? "" : "not initialised, ") + "printed " + bands + " bands, " + width + "x" + rows.size() + " dots, fed " + feed + " lines, " + (cut ? "cut" : "not cut") + (rows.isEmpty() ? "" : ", " + image);
  }
}
