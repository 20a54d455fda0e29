package com.velnenor.runtimeskinning.garnishing.opengllivewallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.rendering.GLWallpaperRenderer;

/**
 * A live wallpaper drawn with OpenGL ES by the renderer that the subclass gives.
 */
public abstract class GLWallpaperService extends WallpaperService
{
  /**
   * @param inPreview Whether the wallpaper is shown in the picker's preview
   * @return The renderer that draws the wallpaper
   */
  protected abstract GLWallpaperRenderer getRenderer(boolean inPreview);

  @Override
  public Engine onCreateEngine()
  {
    return new GLEngine();
  }

  private class GLEngine extends Engine
  {
    private WallpaperGLSurfaceView mView;
    private GLWallpaperRenderer mRenderer;

    @Override
    public void onCreate(final SurfaceHolder inSurfaceHolder)
    {
      super.onCreate(inSurfaceHolder);
      mView = new WallpaperGLSurfaceView(GLWallpaperService.this);
      mRenderer = getRenderer(isPreview());
      mRenderer.setView(mView);
      mView.setRenderer(mRenderer);
      mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onVisibilityChanged(final boolean inVisible)
    {
      super.onVisibilityChanged(inVisible);
      if(inVisible)
      {
        mView.onResume();
      }
      else
      {
        mView.onPause();
      }
    }

    @Override
    public void onOffsetsChanged(final float inXOffset, final float inYOffset, final float inXOffsetStep,
        final float inYOffsetStep, final int inXPixelOffset, final int inYPixelOffset)
    {
      mRenderer.onOffsetChanged(inXOffset);
    }

    @Override
    public void onDestroy()
    {
      super.onDestroy();
      mView.onDestroy();
    }

    /**
     * A GLSurfaceView that draws on the wallpaper's own surface.
     */
    private class WallpaperGLSurfaceView extends GLSurfaceView
    {
      WallpaperGLSurfaceView(final Context inContext)
      {
        super(inContext);
      }

      @Override
      public SurfaceHolder getHolder()
      {
        return getSurfaceHolder();
      }

      /**
       * Ends the GL thread.
       */
      void onDestroy()
      {
        onDetachedFromWindow();
      }
    }
  }
}
