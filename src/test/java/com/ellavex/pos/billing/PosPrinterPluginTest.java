/*
 * Runs PosPrinter through AppStart. pairPrinter must open Bluetooth settings, and pairedPrinters
 * must report the bonded printers or the reason it cannot. printBitmap sends a PNG as raster bands
 * over the socket that AppStart pipes to EscPosPrinter; the decoded PNG file is then compared dot
 * by dot with the source image.
 */
package com.ellavex.pos.billing;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosPrinterPluginTest {
  private static final String PRINTER = "00:11:22:33:44:55";

  @Test
  public void pairPrinterOpensBluetoothSettings() throws Exception {
    assertEquals(List.of("PosPrinter.pairPrinter resolved {}", "Android opened android.settings.BLUETOOTH_SETTINGS"),
        AppStart.run("[{\"call\": \"PosPrinter.pairPrinter\"}]"));
  }

  @Test
  public void pairedPrintersListsBondedPrintersOrSaysWhyNot() throws Exception {
    // The first call comes before BLUETOOTH_CONNECT is granted, so it fails and a request follows;
    // the request line comes after the result because pump reports started activities only once
    // the call has settled.
    assertEquals(List.of("PosPrinter.pairedPrinters resolved {\"status\":\"unavailable\",\"error\":\"Allow Nearby devices permission to use Bluetooth printers.\"}",
        "Android asked for android.permission.BLUETOOTH_CONNECT",
        "PosPrinter.pairedPrinters resolved {\"status\":\"ready\",\"printers\":[{\"name\":\"Counter\",\"address\":\"" + PRINTER + "\"}]}",
        "PosPrinter.pairedPrinters resolved {\"status\":\"unavailable\",\"error\":\"Enable Bluetooth, then pair the printer in Android settings.\"}"),
        AppStart.run("""
        [{"printers": [{"name": "Counter", "address": "%s"}]},
         {"call": "PosPrinter.pairedPrinters"},
         {"allow": ["BLUETOOTH_CONNECT"]},
         {"call": "PosPrinter.pairedPrinters"},
         {"bluetooth": false},
         {"call": "PosPrinter.pairedPrinters"}]""".formatted(PRINTER)));
  }

  @Test
  public void printBitmapPrintsEachRequestOnce() throws Exception {
    // 20 x 300: black on the left above row 200, on the right below it; three bands of at most 128 rows.
    BufferedImage receipt = new BufferedImage(20, 300, BufferedImage.TYPE_INT_RGB);
    Graphics2D pen = receipt.createGraphics();
    pen.setColor(Color.WHITE);
    pen.fillRect(0, 0, 20, 300);
    pen.setColor(Color.BLACK);
    pen.fillRect(0, 0, 10, 200);
    pen.fillRect(10, 200, 10, 100);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(receipt, "png", png);
    String print = "{\"call\": \"PosPrinter.printBitmap\", \"data\": {\"request_id\": \"%s\", \"address\": \"%s\", \"png\": \"%s\", \"cut\": %s}}";
    String image = Base64.getEncoder().encodeToString(png.toByteArray());
    String submitted = "PosPrinter.printBitmap resolved {\"status\":\"submitted\",\"error\":\"\"}";
    String unavailable = "PosPrinter.printBitmap resolved {\"status\":\"unavailable\",\"error\":\"Printer did not connect. Check power, pairing and the selected ESC\\/POS profile.\"}";
    // Six prints: receipt-0001 prints; the same request again resolves with a warning and sends no
    // bytes; the same id to another printer is uncertain; the address "printer" and the id "short"
    // are unavailable; receipt-0003 prints uncut. The 20 dots widen to 24, and 300 rows make bands
    // of 128, 128 and 44.
    assertEquals(List.of(submitted,
        "printer printed 3 bands, 24x300 dots, fed 4 lines, cut, target/printer-1.png",
        "PosPrinter.printBitmap resolved {\"status\":\"submitted\",\"error\":\"Check the paper before printing another copy.\"}",
        "PosPrinter.printBitmap resolved {\"status\":\"uncertain\",\"error\":\"This print request changed. Check the printer before starting a new copy.\"}",
        unavailable, unavailable, submitted,
        "printer printed 3 bands, 24x300 dots, fed 4 lines, not cut, target/printer-2.png"),
        AppStart.run("[{\"allow\": [\"BLUETOOTH_CONNECT\"]}, "
            + String.join(", ", print.formatted("receipt-0001", PRINTER, image, true), print.formatted("receipt-0001", PRINTER, image, true),
                print.formatted("receipt-0001", "66:77:88:99:AA:BB", image, true), print.formatted("receipt-0002", "printer", image, false),
                print.formatted("short", PRINTER, image, false), print.formatted("receipt-0003", PRINTER, image, false)) + "]"));
    // Every dot of the first print must be black exactly where the source was black; columns 20 to
    // 23 are padding and must stay white.
    BufferedImage printed = ImageIO.read(new File("target/printer-1.png"));
    for (int y = 0; y < 300; y++)
      for (int x = 0; x < 24; x++)
        assertEquals(x + "," + y, x < 20 && (x < 10) == (y < 200), printed.getRGB(x, y) == 0xff000000);
  }
}
