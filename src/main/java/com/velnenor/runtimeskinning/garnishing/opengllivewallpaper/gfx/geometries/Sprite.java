package com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.gfx.geometries;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One textured quad, one unit wide and high, centred on the origin.
 */
public class Sprite
{
  private static final FloatBuffer VERTICES = toBuffer(new float[] { -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f });
  // A bitmap is uploaded top row first, so t = 0 is the top of the image.
  private static final FloatBuffer TEXTURE_COORDINATES = toBuffer(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 });

  public void draw(final GL10 inGL)
  {
    inGL.glVertexPointer(2, GL10.GL_FLOAT, 0, VERTICES);
    inGL.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEXTURE_COORDINATES);
    inGL.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
  }

  private static FloatBuffer toBuffer(final float[] inValues)
  {
    final FloatBuffer buffer = ByteBuffer.allocateDirect(inValues.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(inValues).position(0);
    return buffer;
  }
}
