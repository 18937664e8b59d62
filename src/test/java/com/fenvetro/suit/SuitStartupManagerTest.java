/*
 * Exercises SuitStartupManager against files in a temporary appRoot. Each test rewrites
 * zacinst.ini and then builds a manager that reads it together with suit.properties. The writing
 * methods are checked by loading the files back with Properties, so the test sees what the next
 * manager would read. The last test covers AddressParser's syntax: bracketed groups, an optional
 * quoted label after a semicolon, and a domain code after @.
 */
package com.fenvetro.suit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvetro.suit.parser.AddressFamily;
import com.fenvetro.suit.parser.AddressParseException;
import com.fenvetro.suit.parser.AddressParser;
import com.fenvetro.suit.ui.scheme.color.ColorSchemes;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.ScaleScheme;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Startup settings from zacinst.ini and suit.properties in the app root. */
class SuitStartupManagerTest {
    static Path root;

    /**
     * Runs once before any test. appRoot must be set before any manager is built, and
     * suit.properties starts with only a module key; the installer call later adds suit.server.
     */
    @BeforeAll
    static void appRoot() throws IOException {
        root = Files.createTempDirectory("approot");
        System.setProperty("appRoot", root.toString());
        Files.writeString(root.resolve("suit.properties"), "module=usergui\n");
    }

    /**
     * Replaces the whole file, so each test starts from only the keys it writes itself.
     */
    private static void zacinst(String text) throws IOException {
        Files.writeString(root.resolve("zacinst.ini"), text);
    }

    /**
     * Loads the file with java.util.Properties, so escapes and line continuations are undone
     * before the values are compared.
     */
    private static Properties read(String file) throws IOException {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(root.resolve(file))) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void readsDomainThemeScaleLanguageAndKeepsProxiesAndInstallerDomain() throws IOException {
        // The login suffix selects the domain, the look-and-feel class selects the colour scheme,
        // the size name selects the scale, and the zh-CN tag makes the language non-English.
        zacinst("application.login.suffix=@tda\n"
            + "application.plaf=com.fenvetro.tos.ui.user.plaf.TosBrightLookAndFeel\n"
            + "application.lafsize=Large\n"
            + "application.language=zh-CN\n");
        SuitStartupManager manager = new SuitStartupManager();
        assertSame(DomainType.TD_AMERITRADE, manager.getDomainType());
        assertSame(ColorSchemes.BRIGHT, manager.getColorScheme());
        assertSame(ScaleScheme.LARGE, manager.getScaleScheme());
        assertFalse(manager.isEnglishLanguage());

        // The list is stored joined by semicolons, and a fresh manager splits it back into the
        // same order.
        manager.setProxyList(List.of("proxy1:8080", "proxy2:3128"));
        assertEquals("proxy1:8080;proxy2:3128", read("zacinst.ini").getProperty("proxy.list"));
        assertEquals(List.of("proxy1:8080", "proxy2:3128"), new SuitStartupManager().getProxyList());

        // The installer passes a code without @ and a locale with an underscore. The stored
        // results are the suffix @tdw, the hyphenated tag zh-TW and that domain's server
        // addresses, and the domain's suit server is written into suit.properties.
        new SuitStartupManager().setInstallerDomainTypeAndLanguage("tdw", "zh_TW");
        Properties written = read("zacinst.ini");
        assertEquals("@tdw", written.getProperty("application.login.suffix"));
        assertEquals("team.platform-two.example:7002,team.platform-two.example:443", written.getProperty("application.server_url"));
        assertEquals("zh-TW", written.getProperty("application.language"));
        assertEquals(DomainType.TDW_THINKORSWIM.getSuitServer(), read("suit.properties").getProperty("suit.server"));
    }

    @Test
    void fallsBackToDarkSmallTheDefaultDomainAndTheDefaultPhone() throws IOException {
        // Unknown values fall back to defaults: OLD_TOS gives the dark scheme, Huge gives small,
        // and a missing login suffix gives the default domain.
        zacinst("application.plaf=OLD_TOS\n"
            + "application.lafsize=Huge\n"
            + "application.techsupport_phone=+1 555 0100\n"
            + "application.phone_signature=c2lnbmVk\n");
        SuitStartupManager manager = new SuitStartupManager();
        assertSame(ColorSchemes.DARK, manager.getColorScheme());
        assertSame(ScaleScheme.SMALL, manager.getScaleScheme());
        assertSame(DomainType.THINKORSWIM, manager.getDomainType());
        // the stored phone's signature can't be verified: the domain's phone is used
        assertEquals(DomainType.THINKORSWIM.getDefaultTechSupportPhone(), manager.getTechSupportPhone());
        // @sg maps to HKASIA, and an unknown suffix gives the default domain rather than null.
        assertSame(DomainType.HKASIA, SuitStartupManager.getDomainTypeBySuffix("@sg"));
        assertSame(DomainType.THINKORSWIM, SuitStartupManager.getDomainTypeBySuffix("nosuch"));
    }

    @Test
    void parsesCompoundAddressesAndRefusesAMalformedOne() {
        // Two bracketed groups. The first holds two comma-separated addresses and a label after
        // the semicolon; the second holds one address with a domain code after @.
        AddressFamily family = new AddressParser().parse("(live1:7002, live2:443; 'Live')(demo:7002@pm)");
        assertEquals(2, family.size());
        assertEquals(List.of("live1:7002", "live2:443"), List.copyOf(family.getAddress(0).getAddresses()));
        assertEquals("Live", family.getAddress(0).getLabel());
        assertEquals("pm", family.getAddress(1).getDomainCode());
        // A bare address without brackets becomes a family with one member.
        assertEquals("plain:80", new AddressParser().parse("plain:80").getAddress(0).getFullAddress());

        // An unclosed bracket throws. With null as the second argument, the same input gives null
        // instead of throwing.
        assertThrows(AddressParseException.class, () -> new AddressParser().parse("(live1:7002"));
        assertNull(new AddressParser().parse("(live1:7002", null));
    }
}
