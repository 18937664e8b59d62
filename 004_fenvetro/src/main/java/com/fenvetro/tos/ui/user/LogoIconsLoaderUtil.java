/*
 * Loads application logo PNGs from the classpath, each variant in seven sizes. getIcons(Type)
 * caches each variant's list in an EnumMap after its first load. getSuitIcons picks the Windows or
 * Mac default, or the admin variant inside the admin UI module. It reads the cache but never
 * writes to it.
 */
package com.fenvetro.tos.ui.user;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.OsType;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class LogoIconsLoaderUtil {
  public enum Type {
    DEFAULTMAC("default/defaultMac"),
    DEFAULTWIN("default/defaultWin"),
    ADMIN("admin"),
    PAPER_MONEY("pm"),
    DEV("dev"),
    SCHWAB_BLUE("schwab/blue");

    private final String path;

    Type(String s) {
      this.path = s;
    }

    public String getPath() {
      return path;
    }
  }

  private static final String EXTENSION = ".png";
  /**
   * The returned icon lists follow this order, smallest first.
   */
  private static final List<String> SIZES =
      Arrays.asList("16", "20", "32", "40", "48", "256", "512");
  private static final String APP_ICONS_PATH = "/com/fenvetro/tos/ui/user/icons/app/";

  private static final Map<Type, List<BufferedImage>> CACHE = new EnumMap<>(Type.class);
  /**
   * Evaluated once at class initialization, so the platform lookup runs before any icon is
   * requested.
   */
  private static final OsType osType = Platform.getInstance().getOsType();

  private LogoIconsLoaderUtil() {}

  public static List<BufferedImage> getSuitIcons() {
    Type type = (osType == OsType.WINDOWS) ? Type.DEFAULTWIN : Type.DEFAULTMAC;
    // The admin module check overrides the operating-system choice.
    if (CurrentModuleUtils.checkCurrentModule(UIModule.ADMINGUI)) {
      type = Type.ADMIN;
    }
    return getIcons(type, false);
  }

  public static List<BufferedImage> getIcons(Type type) {
    return getIcons(type, true);
  }

  private static List<BufferedImage> getIcons(Type type, boolean cache) {
    // Returns a cached list even for uncached calls when getIcons(Type) loaded the variant
    // earlier.
    List<BufferedImage> icons = CACHE.get(type);
    if (icons == null) {
      icons = loadIcons(type);
      if (cache) {
        CACHE.put(type, icons);
      }
    }
    return icons;
  }

  private static List<BufferedImage> loadIcons(Type type) {
    List<BufferedImage> icons = new ArrayList<>(SIZES.size());
    for (String size : SIZES) {
      icons.add(loadIcon(type, size));
    }
    return icons;
  }

  private static BufferedImage loadIcon(Type type, String size) {
    try {
      // For ADMIN at size 16 the resource is /com/fenvetro/tos/ui/user/icons/app/admin/16.png.
      return ImageIO.read(LogoIconsLoaderUtil.class.getResource(APP_ICONS_PATH + type.getPath() + "/" + size + EXTENSION));
    } catch (IOException e) {
      // Read errors become unchecked, so one bad file fails the whole list load.
      throw new RuntimeException("Unable to load icon", e);
    }
  }
}
