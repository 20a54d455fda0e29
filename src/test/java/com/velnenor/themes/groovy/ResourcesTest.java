/*
 * Robolectric tests check the packaged wallpaper as the system sees it. One test finds the
 * wallpaper service through the wallpaper service intent and checks its permission and its picker
 * label, description and thumbnail against the app's resources. The other reads the theme's
 * skin_info XML and checks that its root element refers to the expected title string and
 * drawables.
 */
package com.velnenor.themes.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.service.wallpaper.WallpaperService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The picker entry and the theme info.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
  private final Context mContext = RuntimeEnvironment.getApplication();

  @Test
  public void pickerListsTheWallpaper() throws Exception
  {
    final PackageManager packageManager = mContext.getPackageManager();
    // GET_META_DATA makes the returned serviceInfo carry the service's meta-data, which the
    // WallpaperInfo built below reads its label, description and thumbnail from.
    final List<ResolveInfo> services = packageManager.queryIntentServices(
        new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
    // Exactly one match: a second wallpaper service in the manifest, or none, fails here.
    assertEquals(1, services.size());
    assertEquals(MainService.class.getName(), services.get(0).serviceInfo.name);
    assertEquals(Manifest.permission.BIND_WALLPAPER, services.get(0).serviceInfo.permission);

    final WallpaperInfo wallpaper = new WallpaperInfo(mContext, services.get(0));
    assertEquals(mContext.getString(R.string.live_wallpaper), wallpaper.loadLabel(packageManager));
    assertEquals(mContext.getString(R.string.wallpaper_description), wallpaper.loadDescription(packageManager));
    assertNotNull(wallpaper.loadThumbnail(packageManager));
  }

  @Test
  public void themeInfoNamesTitleAndDrawables() throws Exception
  {
    final XmlResourceParser parser = mContext.getResources().getXml(R.xml.skin_info);
    // The empty loop skips the start-document event and anything else until the root element's
    // start tag.
    while(parser.next() != XmlPullParser.START_TAG)
    {
    }
    assertEquals("skin-info", parser.getName());
    // A null namespace reads unprefixed attributes, and the default 0 means a missing or
    // non-reference attribute fails the comparison instead of throwing.
    assertEquals(R.string.semc_theme_title, parser.getAttributeResourceValue(null, "title", 0));
    assertEquals(R.drawable.theme_icon, parser.getAttributeResourceValue(null, "icon", 0));
    assertEquals(R.drawable.theme_banner, parser.getAttributeResourceValue(null, "banner", 0));
    assertEquals(R.drawable.image_wallpaper, parser.getAttributeResourceValue(null, "wallpaper", 0));
    assertEquals(R.drawable.lockscreen_background, parser.getAttributeResourceValue(null, "lockscreen-background", 0));
  }
}
