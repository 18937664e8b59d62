/*
 * Extends the base UI scheme with an optional Schwab font family, icon fonts sized by spacing
 * multipliers, a separate combo-box icon font and a fixed controls size scheme, plus a shared
 * process-wide instance and an authentication flag read from system properties. The constructor
 * runs the base constructor first, which loads the base fonts and calls the overridden
 * createIconFont. It then derives the Schwab regular and bold fonts from a 1-point base font. When
 * no Schwab font is built, the regular and bold font getters fall back to the base class fonts.
 */
package com.fenvetro.suit.ui.scheme;

import com.fenvetro.suit.ui.scheme.color.ColorScheme;
import com.fenvetro.suit.ui.scheme.color.ColorSchemes;
import com.fenvetro.tos.ui.font.SchwabFontUtil;
import com.fenvetro.tos.ui.seahorselaf.commonui.common.properties.OpaqueTracker;
import com.fenvetro.tos.ui.seahorselaf.commonui.common.properties.PropertiesTracker;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.FontScaleSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.font.BaseFontUtil;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.ScaleScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.Spacing;
import com.fenvetro.tos.ui.seahorselaf.scheme.size.schwab.NormalSchwabControlsSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.size.schwab.SchwabControlsSizeScheme;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class SchwabUIScheme extends UIScheme {
    private static final boolean DEFAULT_SCHWAB_UI_ENABLED = true;

    public static final String OAUTH_ENABLED_KEY = "application.oauth.enabled";
    private static final boolean DEFAULT_OAUTH_ENABLED = false;

    public static final String WORKFORCE_AUTH_ENABLED_KEY = "application.workforceauth.enabled";
    private static final boolean DEFAULT_WORKFORCE_AUTH_ENABLED = false;

    /**
     * These multipliers scale the regular font size. They are set at class initialization, so they
     * already hold values when createIconFont runs from the base constructor.
     */
    private static final float SCHWAB_FONT_SIZE_SCALE = Spacing.MEDIUM.fs();
    private static final float ICON_FONT_SIZE_SCALE = Spacing.LARGE.fs();
    private static final float COMBOBOX_ICON_FONT_SIZE_SCALE = FontScaleSizeScheme.DEFAULT.getIconScaleMultiplier();

    /**
     * Shared instance. getInstance creates it lazily with dark colors and small scale, unless
     * setInstance has stored one first.
     */
    @Nullable
    private static SchwabUIScheme instance;

    /**
     * Each scheme owns its own tracker, which holds a single OpaqueTracker, and its own
     * normal-size controls scheme.
     */
    private final PropertiesTracker propertiesTracker = new PropertiesTracker(List.of(
        new OpaqueTracker()
    ));
    private final SchwabControlsSizeScheme sizeScheme = new NormalSchwabControlsSizeScheme();

    /**
     * Null when the language is not English or no Schwab font family is found; getOrdinalFont and
     * getBoldFont then return the base class fonts.
     */
    @Nullable
    private final Font schwabOrdinalFont;
    @Nullable
    private final Font schwabBoldFont;

    private final Font comboBoxIconFont;

    public SchwabUIScheme(ColorScheme colorScheme, ScaleScheme scaleScheme, boolean isEnglishLanguage) throws IOException, FontFormatException {
        super(colorScheme, scaleScheme);
        // Only English gets the Schwab font. For any other language the null base font makes both
        // derived fonts null.
        Font schwabFont = isEnglishLanguage ? createSchwabFont() : null;
        this.schwabOrdinalFont = createSchwabOrdinalFont(schwabFont);
        this.schwabBoldFont = createSchwabBoldFont(schwabFont);
        this.comboBoxIconFont = createComboBoxIconFont();
    }

    public PropertiesTracker getPropertiesTracker() {
        return propertiesTracker;
    }

    public SchwabControlsSizeScheme getSizeScheme() {
        return sizeScheme;
    }

    @Override
    public Font getOrdinalFont() {
        if (schwabOrdinalFont == null) {
            return super.getOrdinalFont();
        }
        return schwabOrdinalFont;
    }

    @Override
    public Font getBoldFont() {
        if (schwabBoldFont == null) {
            return super.getBoldFont();
        }
        return schwabBoldFont;
    }

    /**
     * Runs from the base constructor before this class's fields are assigned, so it may use only
     * the inherited scaleScheme and static constants. The size is the regular font size times the
     * LARGE spacing factor, not the base class's fixed offset.
     */
    @Override
    protected Font createIconFont() {
        return BaseFontUtil.ICON_FONT.deriveFont(scaleScheme.getRegularFontSize() * ICON_FONT_SIZE_SCALE);
    }

    /**
     * Unlike createIconFont, this is called from this class's own constructor, after super has
     * returned.
     */
    protected Font createComboBoxIconFont() {
        return BaseFontUtil.ICON_FONT.deriveFont(scaleScheme.getRegularFontSize() * COMBOBOX_ICON_FONT_SIZE_SCALE);
    }

    @Nullable
    private Font createSchwabOrdinalFont(@Nullable Font schwabFont) {
        if (schwabFont == null) {
            return null;
        }
        // deriveFont(float) keeps the plain style of the base font and only replaces its size.
        return schwabFont.deriveFont(getScaleScheme().getRegularFontSize() * SCHWAB_FONT_SIZE_SCALE);
    }

    @Nullable
    private Font createSchwabBoldFont(@Nullable Font schwabFont) {
        if (schwabFont == null) {
            return null;
        }
        return schwabFont.deriveFont(Font.BOLD, getScaleScheme().getRegularFontSize() * SCHWAB_FONT_SIZE_SCALE);
    }

    @Nullable
    private static Font createSchwabFont() {
        String fontFamily = SchwabFontUtil.getSchwabFontFamily();
        // The font is created at size 1 only so that the two create methods can resize it with
        // deriveFont.
        return fontFamily != null ? new Font(fontFamily, Font.PLAIN, 1) : null;
    }

    public Font getComboBoxIconFont() {
        return comboBoxIconFont;
    }

    public static ScaleScheme convertScaleScheme(ScaleScheme scaleScheme) {
        return ScaleScheme.SMALL;
    }

    /**
     * If loading the fonts fails during default construction, the checked exception is rethrown
     * unchecked, so callers need not handle it.
     */
    public static SchwabUIScheme getInstance() {
        if (instance == null) {
            try {
                instance = new SchwabUIScheme(ColorSchemes.DARK, ScaleScheme.SMALL, true);
            } catch (IOException | FontFormatException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    public static void setInstance(SchwabUIScheme uiScheme) {
        // Null is rejected with a NullPointerException, so getInstance never returns null once a
        // set has succeeded.
        SchwabUIScheme.instance = Objects.requireNonNull(uiScheme);
    }

    public static boolean isSchwabUIEnabled() {
        return DEFAULT_SCHWAB_UI_ENABLED;
    }

    public static boolean isOAuthEnabled() {
        // Both properties are read on every call. Either one parsed as true enables OAuth; a
        // missing value, or any value other than a case-insensitive "true", counts as false.
        boolean isOAuth = Boolean.parseBoolean(System.getProperty(OAUTH_ENABLED_KEY, String.valueOf(DEFAULT_OAUTH_ENABLED)));
        boolean isWorkforce = Boolean.parseBoolean(System.getProperty(WORKFORCE_AUTH_ENABLED_KEY, String.valueOf(DEFAULT_WORKFORCE_AUTH_ENABLED)));
        return isOAuth || isWorkforce;
    }
}
