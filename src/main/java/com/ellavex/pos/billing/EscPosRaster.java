/*
 * Turns one band of ARGB pixels into a printer raster command: an 8-byte header and then one bit
 * per pixel, packed row by row.
 */
package com.ellavex.pos.billing;

public final class EscPosRaster {
  private EscPosRaster() {}

  public static byte[] band(int width, int height, int[] pixels) {
    if (width < 1 || width > 640 || height < 1 || height > 128 || pixels.length != width * height)
      throw new IllegalArgumentException("Invalid raster dimensions");
    // Rounds up, so width 100 gives 13 bytes and the 4 spare bits stay 0.
    int bytesPerRow = (width + 7) / 8;
    byte[] command = new byte[8 + bytesPerRow * height];
    command[0] = 29;
    command[1] = 118;
    command[2] = 48;
    command[3] = 0;
    // Row bytes and height are stored low byte first; within the checked limits the high bytes are
    // always 0.
    command[4] = (byte) bytesPerRow;
    command[5] = (byte) (bytesPerRow >> 8);
    command[6] = (byte) height;
    command[7] = (byte) (height >> 8);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int pixel = pixels[y * width + x];
        int alpha = (pixel >>> 24) & 255;
        int red = (pixel >> 16) & 255;
        int green = (pixel >> 8) & 255;
        int blue = pixel & 255;
        // Weights sum to 1000, so white gives 255; only opaque-enough pixels darker than 160 set a
        // bit.
        int luminance = (red * 299 + green * 587 + blue * 114) / 1000;
        if (alpha > 127 && luminance < 160) {
          // Most significant bit first: x = 10 sets mask 32 in byte 1 of the row.
          command[8 + y * bytesPerRow + x / 8] |= (byte) (128 >> (x % 8));
        }
      }
    }
    return command;
  }
}
