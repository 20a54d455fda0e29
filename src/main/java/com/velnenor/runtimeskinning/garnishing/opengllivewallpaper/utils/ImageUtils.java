package com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.utils;

import android.content.Context;
import android.graphics.BitmapFactory;

public final class ImageUtils
{
  private ImageUtils()
  {
  }

  /**
   * Reads only the bounds of a drawable, scaled as BitmapFactory scales it when the texture is loaded.
   * @return {width, height} in pixels
   */
  public static int[] getSizeFrom(final Context inContext, final int inResourceId)
  {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(inContext.getResources(), inResourceId, options);
    return new int[] { options.outWidth, options.outHeight };
  }
}
