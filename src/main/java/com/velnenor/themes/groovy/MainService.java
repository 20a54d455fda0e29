/*
 * A live wallpaper that draws a background image with flowers on it, and spins the flowers when
 * the user scrolls between home screens. The service hands the framework a renderer, which builds
 * the scene once the surface is ready and then forwards each offset change to it as a swipe. A
 * swipe turns the change in offset per millisecond into a speed, which each flower scales by its
 * own multiplier, and starts an update thread if none is running. That thread slows and turns
 * every flower under the scene's lock. It keeps continuous rendering on while any flower turns,
 * then returns to on-demand rendering and clears itself once all have stopped.
 */
package com.velnenor.themes.groovy;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.GLWallpaperService;
import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.gfx.geometries.Sprite;
import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.gfx.geometries.batch.SpriteBatch;
import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.rendering.GLWallpaperRenderer;
import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.rendering.scene.Scene;
import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.utils.ImageUtils;
import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.utils.Vector2f;
import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.utils.WPLog;

import java.util.ArrayList;
import java.util.List;

public class MainService extends GLWallpaperService
{
  @Override
  protected GLWallpaperRenderer getRenderer(boolean inPreview)
  {
    // A new renderer is built on every call, and the preview flag is passed on to the base
    // renderer.
    return new Renderer(this, inPreview);
  }

  private class Renderer extends GLWallpaperRenderer
  {
    /**
     * Stays null until the surface is ready, so offset changes that arrive before then are
     * dropped.
     */
    private MainScene mScene;

    public Renderer(final Context inContext, final boolean inPreview)
    {
      super(inContext, inPreview);
    }

    @Override
    protected int[] getWallpaperSize()
    {
      // The wallpaper takes the size of the same background drawable that the scene's first batch
      // shows.
      return ImageUtils.getSizeFrom(MainService.this, R.drawable.bakgrund);
    }

    @Override
    protected void onSurfaceReady()
    {
      // A fresh scene is built each time the surface becomes ready, replacing the previous one
      // along with its flower list and swipe baseline.
      mScene = new MainScene();
      setNewScene(mScene);
    }

    /**
     * Notifies the scene that the screen has scrolled.
     * @param inXOffset The current horizontal offset
     */
    @Override
    public void onOffsetChanged(final float inXOffset)
    {
      super.onOffsetChanged(inXOffset);
      if(mScene != null)
      {
        mScene.onSwipe(inXOffset);
      }
    }

    /**
     * Each individual flower on the background
     */
    private class Flower extends SpriteBatch
    {
      private static final float IS_SPINNING_MIN_THRESHOLD = 0.1f;  // Below this value we consider the flower to be too slow to keep running
      /**
       * Signed speed. Its sign sets the direction, and updateSpin multiplies it by the seconds
       * passed to get the angle handed to rotate.
       */
      private float mRoundsPerSecond;
      /**
       * Per-flower factor from buildScene. A negative value makes that flower turn against the
       * swipe direction.
       */
      private float mRotationMultiplier;

      public Flower(final int inTextureSource, final float inRotationMultiplier)
      {
        super(inTextureSource);
        mRotationMultiplier = inRotationMultiplier;
        mRoundsPerSecond = 0;

        add(new Sprite());
      }

      public void updateSpin(final float inPassedSeconds)
      {
        // The decay is applied per call, not per second. With the update thread's 8 ms frame,
        // about 125 calls a second, roughly 0.28 of the speed remains after one second.
        mRoundsPerSecond *= 0.99f;  // falloff
        // Any speed with magnitude below 1 snaps to zero. For example, a speed of 20000 needs
        // about 985 calls, near 8 seconds, before it stops.
        if(mRoundsPerSecond < 1.0f && mRoundsPerSecond > -1.0f)
        {
          mRoundsPerSecond = 0;
        }
        else
        {
          // The angle is the speed times the seconds since the previous update.
          rotate(mRoundsPerSecond * inPassedSeconds);
        }
      }

      public void setSpeed(final float inRotationSpeed)
      {
        // Example: an offset change of 0.25 over 500 ms gives a swipe speed of 0.0005, which the
        // first flower's multiplier of 15000 turns into 7.5.
        final float speed = inRotationSpeed * mRotationMultiplier;

        // A new speed only replaces the current one when it reverses the direction or is faster,
        // so repeated slow swipes do not brake a flower that is already spinning fast. A zero
        // speed leaves the spin as it is.
        if(speed > 0)
        {
          // fast spin forwards
          if(mRoundsPerSecond <= 0 || speed > mRoundsPerSecond)
          {
            mRoundsPerSecond = speed;
          }
        }
        else if(speed < 0)
        {
          // fast spin backwards
          if(mRoundsPerSecond >= 0 || speed < mRoundsPerSecond)
          {
            mRoundsPerSecond = speed;
          }
        }
      }

      /**
       * The update thread counts flowers for which this is true to decide whether to run another
       * pass. updateSpin has already zeroed any magnitude below 1, so a flower stops counting in
       * the same pass that stops it.
       */
      public boolean isRotating()
      {
        return mRoundsPerSecond > IS_SPINNING_MIN_THRESHOLD || mRoundsPerSecond < -IS_SPINNING_MIN_THRESHOLD;
      }
    }

    private class MainScene extends Scene
    {
      /**
       * Stays false until every flower has been added, so swipes that arrive while the scene is
       * being built are ignored.
       */
      private boolean mIsSpinnable = false;
      /**
       * Null while no update thread runs. onSwipe sets it and the thread clears it, each while
       * holding this scene's lock.
       */
      private FlowerUpdateThread mFlowerThread;
      /**
       * The same Flower objects are also added to the scene for drawing. This list is only used to
       * drive their spin.
       */
      private List<Flower> mFlowers;
      /**
       * Zero means no swipe has been seen yet, so the first swipe only records a baseline.
       */
      private long mLastSwipeUpdate = 0;
      private float mSwipeOffset;

      @Override
      public void buildScene()
      {
        mFlowerThread = null;
        mFlowers = new ArrayList<Flower>();

        final SpriteBatch bg = new SpriteBatch(R.drawable.bakgrund);
        bg.add(new Sprite());
        add(bg);

        // Add all flowers on background
        float speed = 1.5f * 10000.0f;
        // Each flower gets a texture, a multiplier of a factor times 10000, and a position. It is
        // added both to mFlowers, so it spins, and to the scene, so it is drawn.
        Flower tflower = new Flower(R.drawable.blomma_1, speed);
        tflower.setPosition(new Vector2f(-0.1640f, -0.1865f));
        mFlowers.add(tflower);
        add(tflower);

        speed = -3.0f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_2, speed);
        tflower.setPosition(new Vector2f(0.1370f, 0.06224f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 3.0f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_3, speed);
        tflower.setPosition(new Vector2f(0.2195f, -0.01927f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 2.2f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_4, speed);
        tflower.setPosition(new Vector2f(0.5107f, 0.2727f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 3.0f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_5, speed);
        tflower.setPosition(new Vector2f(0.38854f, -0.26146f));
        mFlowers.add(tflower);
        add(tflower);

        speed = -4.0f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_6, speed);
        tflower.setPosition(new Vector2f(0.25800f, -0.17890f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 3.0f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_7, speed);
        tflower.setPosition(new Vector2f(0.21120f, -0.33020f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 4.5f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_8, speed);
        tflower.setPosition(new Vector2f(-0.57270f, -0.26020f));
        mFlowers.add(tflower);
        add(tflower);

        speed = -4.7f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_9, speed);
        tflower.setPosition(new Vector2f(-0.65030f, -0.19505f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 4.7f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_10, speed);
        tflower.setPosition(new Vector2f(-.56070f, -0.15104f));
        mFlowers.add(tflower);
        add(tflower);

        speed = -4.7f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_11, speed);
        tflower.setPosition(new Vector2f(0.01770f, -0.02370f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 4.7f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_12, speed);
        tflower.setPosition(new Vector2f(-0.07708f, 0.02760f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 5.0f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_13, speed);
        tflower.setPosition(new Vector2f(0.65234f, -0.34818f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 5.5f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_14, speed);
        tflower.setPosition(new Vector2f(0.573440f, -0.43073f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 5.5f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_15, speed);
        tflower.setPosition(new Vector2f(0.6401f, -0.42318f));
        mFlowers.add(tflower);
        add(tflower);

        speed = -3.0f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_16, speed);
        tflower.setPosition(new Vector2f(0.6132800f, 0.024480f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 8.0f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_17, speed);
        tflower.setPosition(new Vector2f(-0.55550f, 0.32526f));
        mFlowers.add(tflower);
        add(tflower);

        speed = -8.2f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_18, speed);
        tflower.setPosition(new Vector2f(-.624480f, 0.356510f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 6.0f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_19, speed);
        tflower.setPosition(new Vector2f(-0.624480f, 0.278390f));
        mFlowers.add(tflower);
        add(tflower);

        speed = -8.6f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_20, speed);
        tflower.setPosition(new Vector2f(-0.55470f, 0.39190f));
        mFlowers.add(tflower);
        add(tflower);

        speed = -8.6f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_21, speed);
        tflower.setPosition(new Vector2f(0.05470f, 0.22057f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 6.5f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_22, speed);
        tflower.setPosition(new Vector2f(.139600f, 0.242190f));
        mFlowers.add(tflower);
        add(tflower);

        speed = -1.5f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_23, speed);
        tflower.setPosition(new Vector2f(-0.178900f, 0.231250f));
        mFlowers.add(tflower);
        add(tflower);

        speed = 2.2f * 10000.0f;
        tflower = new Flower(R.drawable.blomma_24, speed);
        tflower.setPosition(new Vector2f(-0.415360f, 0.084635f));
        mFlowers.add(tflower);
        add(tflower);

        // Set only after the list is complete, so a swipe never iterates a list that is still
        // being filled.
        mIsSpinnable = true;
      }

      /**
       * Synchronized on the scene, the same lock the update thread holds while it changes speeds,
       * so setSpeed and updateSpin never interleave.
       */
      public synchronized void onSwipe(float swipeOffset)
      {
        if(mIsSpinnable)
        {
          // first swipe?
          if(mLastSwipeUpdate == 0)
          {
            // The first swipe only stores the offset and the time, and no flower moves.
            mSwipeOffset = swipeOffset;
            mLastSwipeUpdate = System.currentTimeMillis();
          }
          else
          {
            // Check elapsed time
            final long thisSwipeTimeStamp = System.currentTimeMillis();
            // Measured in milliseconds, so the computed speed is the offset change per
            // millisecond.
            final long elapsedTime = thisSwipeTimeStamp - mLastSwipeUpdate;

            // avoid division by zero
            if(elapsedTime != 0)
            {
              // If two callbacks land in the same millisecond, the second is skipped and the
              // baseline is kept, so the next computed speed spans both.
              float speed = (swipeOffset - mSwipeOffset) / elapsedTime;
              // The baseline moves forward only when a speed was actually computed.
              mSwipeOffset = swipeOffset;
              mLastSwipeUpdate = thisSwipeTimeStamp;

              for(Flower flower : mFlowers)
              {
                // Every flower receives the same base speed, and setSpeed applies the per-flower
                // multiplier.
                flower.setSpeed(speed);
              }

              // Only one update thread runs at a time. The thread clears this field itself, under
              // this scene's lock, in the pass that finds every flower stopped, so the next swipe
              // starts a new one.
              if(mFlowerThread == null)
              {
                mFlowerThread = new FlowerUpdateThread();
                mFlowerThread.start();
              }
            }
          }
        }
      }

      private class FlowerUpdateThread extends Thread
      {
        /**
         * Integer division makes this 8 ms, about 125 updates a second rather than exactly 120.
         */
        private static final long FRAME_DURATION = 1000/120;  // 120 FPS
        /**
         * Starts counting when the thread object is created in onSwipe, so the first pass measures
         * from that moment.
         */
        private long mLastUpdateMillis = System.currentTimeMillis();

        @Override
        public void run()
        {
          int activeFlowers;

          // Switch render mode for as long as the flowers are spinning
          Renderer.this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

          // game loop
          final List<Flower> flowers = new ArrayList<Flower>(mFlowers);
          // The loop runs at least once and ends after the first pass in which no flower is
          // rotating.
          do
          {
            activeFlowers = 0;
            final long thisUpdateMillis = System.currentTimeMillis();
            final long elapsedMillis = thisUpdateMillis - mLastUpdateMillis;
            final float passedSeconds = elapsedMillis / 1000.0f;

            // Holding the scene's lock keeps onSwipe from changing speeds or testing mFlowerThread
            // partway through a pass.
            synchronized(MainScene.this)
            {
              for(Flower flower : flowers)
              {
                flower.updateSpin(passedSeconds);
                if(flower.isRotating())
                {
                  activeFlowers++;
                }
              }

              if(activeFlowers == 0)
              {
                // All flowers have stopped, restore the idle render mode
                Renderer.this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                // Cleared under the lock in the pass that ends the loop, so any later swipe sees
                // null and starts a new thread.
                mFlowerThread = null;
              }
            }

            // Becomes the start of the next pass's elapsed time, which includes the sleep below.
            mLastUpdateMillis = thisUpdateMillis;

            // try to maintain frame rate
            maintainFrameRate(thisUpdateMillis);
          }
          while(activeFlowers > 0);
        }

        private void maintainFrameRate(final long inFrameStartTimeMillis)
        {
          // Example: a frame that started at 1000 and finished its work at 1003 sleeps 5 ms. If
          // the work took 8 ms or more, there is no sleep.
          final long millisToSleep = (inFrameStartTimeMillis + FRAME_DURATION) - System.currentTimeMillis();

          if(millisToSleep > 0)
          {
            try
            {
              sleep(millisToSleep);
            }
            catch(InterruptedException e)
            {
              // After an interruption the loop simply goes on, and the next pass starts early with
              // a shorter elapsed time.
              WPLog.e("Failed to maintain update frame rate.", e);
            }
          }
        }
      }
    }
  }
}
