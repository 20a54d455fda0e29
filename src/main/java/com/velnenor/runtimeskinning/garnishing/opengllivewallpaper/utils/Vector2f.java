package com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.utils;

/**
 * A point in wallpaper units: (0, 0) is the wallpaper's centre, -1..1 spans its width and height, y up.
 */
public class Vector2f
{
  public final float x;
  public final float y;

  public Vector2f(final float inX, final float inY)
  {
    x = inX;
    y = inY;
  }
}
