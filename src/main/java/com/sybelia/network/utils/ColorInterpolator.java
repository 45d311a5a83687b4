/*
 * Blends linearly between two RGB colors: the constructor stores the start channels and the
 * per-channel differences, and getEvaluatorColor adds the fraction of each difference and packs
 * the channels with Color.rgb.
 */
package com.sybelia.network.utils;

import android.graphics.Color;

public final class ColorInterpolator
{
  public int   startRed   = 0;
  public int startBlue;
  public int startGreen   = 0;
  public int deltaRed     = 0;
  public int deltaBlue;
  public int deltaGreen   = 0;

  public ColorInterpolator(int startColorRed, int startColorGreen, int startColorBlue, int endColorRed, int endColorGreen, int endColorBlue)
  {
    startBlue = startColorBlue;
    startGreen = startColorGreen;
    startRed = startColorRed;
    deltaRed = endColorRed - startColorRed;
    deltaBlue = endColorBlue - startColorBlue;
    deltaGreen = endColorGreen - startColorGreen;

  }

  public final int getEvaluatorColor(float fraction)
  {

    // The cast truncates, so start red 0, end red 255 and fraction 0.5 give 127; fraction 0
    // returns the start color.
    int endRed = (int)(startRed + deltaRed * fraction);
    int endBlue = (int)(startBlue + deltaBlue * fraction);
    int endGreen = (int)(startGreen + deltaGreen * fraction);
    return Color.rgb(endRed, endGreen, endBlue);
  }
}
