/*
 * Sends error messages and their throwables to the Android log under one fixed tag.
 */
package com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.utils;

import android.util.Log;

public final class WPLog
{
  private static final String TAG = "OpenGLLiveWallpaper";

  private WPLog()
  {
  }

  public static void e(final String inMessage, final Throwable inError)
  {
    Log.e(TAG, inMessage, inError);
  }
}
