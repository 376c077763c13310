/*
 * Checks EscPosRaster.band in plain JUnit: the bytes for one 9-dot row, and the sizes it refuses.
 */
package com.ellavex.pos.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EscPosRasterTest {
  @Test
  public void bandIsGsV0WithDarkOpaqueDotsMostSignificantBitFirst() {
    // Nine dots across, one row: dark, light (luminance 160), transparent black, then dark at x = 8.
    int dark = 0xff9f9f9f, light = 0xffa0a0a0, clear = 0x7f000000, white = 0xffffffff;
    // 29, 118, 48 is GS v 0, then mode 0, two bytes per row (9 dots round up to 16), one row; 0x80
    // is the first dot, then 0x80 for dot 8; opaque 0xa0 grey and alpha 0x7f count as blank.
    assertArrayEquals(new byte[] {29, 118, 48, 0, 2, 0, 1, 0, (byte) 0x80, (byte) 0x80},
        EscPosRaster.band(9, 1, new int[] {dark, light, clear, white, white, white, white, white, 0x80000000}));
  }

  @Test
  public void bandRefusesSizesOutsideThePrintHead() {
    assertThrows(IllegalArgumentException.class, () -> EscPosRaster.band(641, 1, new int[641]));
    assertThrows(IllegalArgumentException.class, () -> EscPosRaster.band(8, 129, new int[8 * 129]));
    assertThrows(IllegalArgumentException.class, () -> EscPosRaster.band(8, 2, new int[8]));
  }
}
