package com.velnenor.themes.groovy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

import com.velnenor.runtimeskinning.garnishing.opengllivewallpaper.rendering.GLWallpaperRenderer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wallpaper started as the host starts it. There is no GPU here, so a GL10 that
 * records its calls stands in for it, and the test calls the renderer as the GL thread would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperTest.ShadowEngine.class)
public class WallpaperTest
{
  /**
   * Stands in for the host, which attaches each engine and tells it whether it is a preview.
   */
  @Implements(WallpaperService.Engine.class)
  public static class ShadowEngine
  {
    static boolean sPreview;

    @Implementation
    protected boolean isPreview()
    {
      return sPreview;
    }
  }

  /** Each GL call: its name, then its arguments. */
  private final List<Object[]> mCalls = new ArrayList<Object[]>();
  private final GL10 mGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
      (proxy, method, args) ->
      {
        final List<Object> call = new ArrayList<Object>(Arrays.asList(method.getName()));
        call.addAll(Arrays.asList(args == null ? new Object[0] : args));
        mCalls.add(call.toArray());
        return null;
      });
  private WallpaperService.Engine mEngine;
  private GLWallpaperRenderer mRenderer;
  private GLSurfaceView mView;

  /**
   * Creates the engine as the host does; the renderer is the one the engine made.
   */
  private void start(final boolean inPreview)
  {
    ShadowEngine.sPreview = inPreview;
    mEngine = Robolectric.setupService(MainService.class).onCreateEngine();
    mEngine.onCreate(mEngine.getSurfaceHolder());
    mRenderer = ReflectionHelpers.getField(mEngine, "mRenderer");
    mView = ReflectionHelpers.getField(mEngine, "mView");
  }

  /**
   * Creates the GL surface: the 960 x 800 wallpaper on a 480 x 800 screen, one pixel to a pixel.
   */
  private void createSurface()
  {
    mRenderer.onSurfaceCreated(mGL, null);
    mRenderer.onSurfaceChanged(mGL, 480, 800);
  }

  private void swipe(final float inXOffset)
  {
    mEngine.onOffsetsChanged(inXOffset, 0, 0, 0, 0, 0);
  }

  /**
   * Draws a frame.
   * @return The calls of that frame with the given name
   */
  private List<Object[]> draw(final String inName)
  {
    mCalls.clear();
    mRenderer.onDrawFrame(mGL);
    final List<Object[]> calls = new ArrayList<Object[]>();
    for(Object[] call : mCalls)
    {
      if(call[0].equals(inName))
      {
        calls.add(call);
      }
    }
    return calls;
  }

  /**
   * @return The drawn angle of each batch, the background first
   */
  private float[] angles()
  {
    final List<Object[]> rotations = draw("glRotatef");
    final float[] angles = new float[rotations.size()];
    for(int i = 0; i < angles.length; i++)
    {
      angles[i] = (Float) rotations.get(i)[1];
    }
    return angles;
  }

  /**
   * @return How far blomma_1 (spun forwards) and blomma_2 (backwards) turn in 50 ms
   */
  private float[] turnOfFirstFlowers() throws InterruptedException
  {
    final float[] before = angles();
    Thread.sleep(50);
    final float[] after = angles();
    return new float[] { after[1] - before[1], after[2] - before[2] };
  }

  private void awaitRenderMode(final int inRenderMode) throws InterruptedException
  {
    final long end = System.currentTimeMillis() + 10000;
    while(mView.getRenderMode() != inRenderMode && System.currentTimeMillis() < end)
    {
      Thread.sleep(10);
    }
    assertEquals(inRenderMode, mView.getRenderMode());
  }

  @Test
  public void startBuildsTheSceneAndDrawsItBackgroundFirst() throws InterruptedException
  {
    start(false);
    createSurface();
    final Thread glThread = ReflectionHelpers.getField(mView, "mGLThread");

    assertEquals(25, draw("glDrawArrays").size());
    assertEquals(25, mCalls.stream().filter(call -> call[0].equals("glGenTextures")).count());
    // The background comes first, filling the wallpaper.
    assertArrayEquals(new Object[] { "glScalef", 960f, 800f, 1f }, draw("glScalef").get(0));
    assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, mView.getRenderMode());

    mEngine.onDestroy();
    glThread.join(5000);
    assertFalse(glThread.isAlive());
  }

  @Test
  public void framesArePannedByTheOffsetAndFlowersDrawnAtTheirPlaces()
  {
    start(false);
    createSurface();
    swipe(0);
    assertArrayEquals(new Object[] { "glOrthof", -480f, 0f, -400f, 400f, -1f, 1f }, draw("glOrthof").get(0));
    swipe(1);
    assertArrayEquals(new Object[] { "glOrthof", 0f, 480f, -400f, 400f, -1f, 1f }, draw("glOrthof").get(0));
    // blomma_1 stands at (-0.1640, -0.1865) in wallpaper units.
    assertArrayEquals(new Object[] { "glTranslatef", -0.1640f * 480, -0.1865f * 400, 0f }, draw("glTranslatef").get(1));
  }

  @Test
  public void previewStaysCentred()
  {
    start(true);
    createSurface();
    swipe(0);
    assertArrayEquals(new Object[] { "glOrthof", -240f, 240f, -400f, 400f, -1f, 1f }, draw("glOrthof").get(0));
    swipe(1);
    assertArrayEquals(new Object[] { "glOrthof", -240f, 240f, -400f, 400f, -1f, 1f }, draw("glOrthof").get(0));
  }

  @Test
  public void swipingSpinsTheFlowersUntilTheyStop() throws InterruptedException
  {
    start(false);
    createSurface();
    swipe(0.5f);
    Thread.sleep(20);
    swipe(0.52f);
    awaitRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

    final float[] turn = turnOfFirstFlowers();
    assertTrue(turn[0] > 0);
    assertTrue(turn[1] < 0);

    awaitRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    final float[] stopped = angles();
    assertTrue(stopped[1] > 0);
    assertArrayEquals(new float[] { 0, 0 }, turnOfFirstFlowers(), 0);
  }

  @Test
  public void swipeRules() throws InterruptedException
  {
    start(false);
    // Before the surface is ready there is no scene: the swipe is ignored.
    swipe(0.2f);
    createSurface();

    // The first swipe only records the offset.
    swipe(0.5f);
    Thread.sleep(20);
    assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, mView.getRenderMode());
    assertEquals(0, angles()[1], 0);

    swipe(0.55f);
    awaitRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    // A repeated offset, a zero speed, leaves the flowers spinning both ways.
    Thread.sleep(20);
    swipe(0.55f);
    float[] turn = turnOfFirstFlowers();
    assertTrue(turn[0] > 0);
    assertTrue(turn[1] < 0);

    // A swipe the other way reverses them.
    swipe(0.45f);
    turn = turnOfFirstFlowers();
    assertTrue(turn[0] < 0);
    assertTrue(turn[1] > 0);
  }
}
