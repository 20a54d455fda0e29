package com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.rendering;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.rendering.scene.Scene;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a scene with OpenGL ES 1.x. The wallpaper is scaled to the screen's height, and the screen
 * shows a window of it as wide as the screen, panned by the home screens' offset.
 */
public abstract class GLWallpaperRenderer implements GLSurfaceView.Renderer
{
  private final Context mContext;
  private final boolean mInPreview;
  private GLSurfaceView mView;
  private Scene mScene;
  private float mXOffset;
  private int[] mWallpaperSize;
  private int mScreenWidth;
  private int mScreenHeight;

  /**
   * @param inPreview Whether the wallpaper is shown in the picker's preview, which stays centred
   */
  public GLWallpaperRenderer(final Context inContext, final boolean inPreview)
  {
    mContext = inContext;
    mInPreview = inPreview;
  }

  /**
   * @return {width, height} of the wallpaper in pixels
   */
  protected abstract int[] getWallpaperSize();

  /**
   * Called on the GL thread once the surface is created.
   */
  protected abstract void onSurfaceReady();

  /**
   * Hands the renderer the view that it draws in.
   */
  public void setView(final GLSurfaceView inView)
  {
    mView = inView;
  }

  /**
   * Builds the scene and draws it from then on.
   */
  protected void setNewScene(final Scene inScene)
  {
    inScene.buildScene();
    mScene = inScene;
  }

  /**
   * @param inXOffset The home screens' offset, from the wallpaper's left edge (0) to its right edge (1)
   */
  public void onOffsetChanged(final float inXOffset)
  {
    mXOffset = inXOffset;
    mView.requestRender();
  }

  /**
   * @param inRenderMode GLSurfaceView.RENDERMODE_WHEN_DIRTY or GLSurfaceView.RENDERMODE_CONTINUOUSLY
   */
  public void setRenderMode(final int inRenderMode)
  {
    mView.setRenderMode(inRenderMode);
  }

  @Override
  public void onSurfaceCreated(final GL10 inGL, final EGLConfig inConfig)
  {
    mWallpaperSize = getWallpaperSize();
    inGL.glEnable(GL10.GL_TEXTURE_2D);
    inGL.glEnable(GL10.GL_BLEND);
    // Bitmaps are uploaded with premultiplied alpha.
    inGL.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    inGL.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    inGL.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    onSurfaceReady();
  }

  @Override
  public void onSurfaceChanged(final GL10 inGL, final int inWidth, final int inHeight)
  {
    mScreenWidth = inWidth;
    mScreenHeight = inHeight;
    inGL.glViewport(0, 0, inWidth, inHeight);
  }

  @Override
  public void onDrawFrame(final GL10 inGL)
  {
    inGL.glClear(GL10.GL_COLOR_BUFFER_BIT);
    // Wallpaper pixels, (0, 0) at its centre; the window is as wide as the screen on the same scale.
    final float unitWidth = mWallpaperSize[0] / 2.0f;
    final float unitHeight = mWallpaperSize[1] / 2.0f;
    final float windowWidth = mScreenWidth * mWallpaperSize[1] / (float) mScreenHeight;
    final float pan = mInPreview || windowWidth > mWallpaperSize[0] ? 0.5f : mXOffset;
    final float left = (mWallpaperSize[0] - windowWidth) * pan - unitWidth;
    inGL.glMatrixMode(GL10.GL_PROJECTION);
    inGL.glLoadIdentity();
    inGL.glOrthof(left, left + windowWidth, -unitHeight, unitHeight, -1, 1);
    inGL.glMatrixMode(GL10.GL_MODELVIEW);
    inGL.glLoadIdentity();
    mScene.draw(inGL, mContext, unitWidth, unitHeight);
  }
}
