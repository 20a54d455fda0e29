package com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.rendering.scene;

import android.content.Context;

import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.gfx.geometries.batch.SpriteBatch;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The batches a wallpaper draws, in the order they were added.
 */
public abstract class Scene
{
  private final List<SpriteBatch> mBatches = new ArrayList<SpriteBatch>();

  /**
   * Adds the scene's batches. Called on the GL thread.
   */
  public abstract void buildScene();

  public void add(final SpriteBatch inBatch)
  {
    mBatches.add(inBatch);
  }

  public void draw(final GL10 inGL, final Context inContext, final float inUnitWidth, final float inUnitHeight)
  {
    for(SpriteBatch batch : mBatches)
    {
      batch.draw(inGL, inContext, inUnitWidth, inUnitHeight);
    }
  }
}
