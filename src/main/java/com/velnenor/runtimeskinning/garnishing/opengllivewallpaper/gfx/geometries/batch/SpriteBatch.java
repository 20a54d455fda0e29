package com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.gfx.geometries.batch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.gfx.geometries.Sprite;
import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.utils.Vector2f;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Sprites that share one texture, a position and an angle.
 */
public class SpriteBatch
{
  private final int mTextureSource;
  private final List<Sprite> mSprites = new ArrayList<Sprite>();
  private Vector2f mPosition = new Vector2f(0, 0);
  /** The angle in rounds: turned by an update thread, read on the GL thread. */
  private volatile float mRounds;
  private int mTextureId;
  /** The texture's {width, height} in pixels; null until it is loaded. */
  private int[] mTextureSize;

  /**
   * @param inTextureSource The drawable resource of the texture
   */
  public SpriteBatch(final int inTextureSource)
  {
    mTextureSource = inTextureSource;
  }

  public void add(final Sprite inSprite)
  {
    mSprites.add(inSprite);
  }

  public void setPosition(final Vector2f inPosition)
  {
    mPosition = inPosition;
  }

  /**
   * Adds to the angle.
   * @param inRounds The turn in rounds, 1 round being 360 degrees
   */
  public void rotate(final float inRounds)
  {
    mRounds += inRounds;
  }

  /**
   * Draws the sprites centred on the position at the texture's pixel size, loading the texture the
   * first time. Called on the GL thread.
   * @param inUnitWidth Pixels in one wallpaper unit across
   * @param inUnitHeight Pixels in one wallpaper unit up
   */
  public void draw(final GL10 inGL, final Context inContext, final float inUnitWidth, final float inUnitHeight)
  {
    if(mTextureSize == null)
    {
      final Bitmap bitmap = BitmapFactory.decodeResource(inContext.getResources(), mTextureSource);
      final int[] textures = new int[1];
      inGL.glGenTextures(1, textures, 0);
      mTextureId = textures[0];
      inGL.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
      inGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
      inGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
      mTextureSize = new int[] { bitmap.getWidth(), bitmap.getHeight() };
      bitmap.recycle();
    }
    inGL.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
    inGL.glPushMatrix();
    inGL.glTranslatef(mPosition.x * inUnitWidth, mPosition.y * inUnitHeight, 0);
    inGL.glRotatef(mRounds * 360.0f, 0, 0, 1);
    inGL.glScalef(mTextureSize[0], mTextureSize[1], 1);
    for(Sprite sprite : mSprites)
    {
      sprite.draw(inGL);
    }
    inGL.glPopMatrix();
  }
}
