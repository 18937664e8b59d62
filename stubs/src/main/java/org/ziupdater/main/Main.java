/*
 * Stand-in for org.ziupdater.main.Main, the time-zone data updater of a bundled JRE (outside code that no
 * registry serves), run in-process by TimeZoneInfoUpdater (part 002), which captures its stdout and stderr:
 *   -V               prints the running JRE's tz data version as a line ending in "tzdata<version>"
 *   [-f] -l <url>    reads the IANA tz data archive tzdata<version>.tar.gz at <url> (file:...), compiles the
 *                    Rule, Zone and Link lines of its source files into java.time zone rules and writes them
 *                    to <java.home>/lib/tzdb.dat; prints nothing when it updated, and a line (no update) when
 *                    the JRE's data is as new or newer, unless -f forces the update
 * Errors go to stderr; it never calls System.exit.
 */
package org.ziupdater.main;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.Year;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneOffsetTransitionRule.TimeDefinition;
import java.time.zone.ZoneRules;
import java.time.zone.ZoneRulesProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class Main {
    private static final String TZDATA_PREFIX = "tzdata";
    private static final String VERSION_FILE = "version";
    // the source files of the archive that hold the rules (the others are tables, code and notes)
    private static final List<String> SOURCE_FILES = Arrays.asList("africa", "antarctica", "asia", "australasia",
        "europe", "northamerica", "southamerica", "etcetera", "backward");
    private static final Pattern ARCHIVE_NAME = Pattern.compile(".*" + TZDATA_PREFIX + "(\\w+)\\.tar\\.gz");
    // ids that the JRE keeps out of java.time (old ids it maps itself, or none of a region)
    private static final List<String> EXCLUDED_IDS = Arrays.asList("EST", "HST", "MST", "GMT+0", "GMT-0", "ROC");
    private static final int FIRST_YEAR = 1800; // before the first rules; "minimum" starts here
    private static final String[] MONTHS = {"january", "february", "march", "april", "may", "june", "july",
        "august", "september", "october", "november", "december"};
    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    public static void main(String[] args) {
        try {
            boolean force = false;
            String location = null;
            for (int i = 0; i < args.length; i++) {
                if ("-V".equals(args[i])) {
                    System.out.println("JRE tzdata version: " + TZDATA_PREFIX + getJreVersion());
                    return;
                } else if ("-f".equals(args[i])) {
                    force = true;
                } else if ("-l".equals(args[i]) && i + 1 < args.length) {
                    location = args[++i];
                } else {
                    throw new IllegalArgumentException("unknown argument " + args[i]);
                }
            }
            if (location == null) {
                throw new IllegalArgumentException("usage: [-V] | [-f] -l <tzdata<version>.tar.gz url>");
            }
            update(location, force);
        } catch (Throwable t) {
            System.err.println("ziupdater: " + t);
        }
    }

    private static String getJreVersion() {
        return ZoneRulesProvider.getVersions("UTC").lastKey();
    }

    private static void update(String location, boolean force) throws IOException {
        Map<String, String> files = readArchive(location);
        String version = files.containsKey(VERSION_FILE) ? files.get(VERSION_FILE).trim() : null;
        Matcher matcher = ARCHIVE_NAME.matcher(location);
        if (version == null && matcher.matches()) {
            version = matcher.group(1);
        }
        if (version == null) {
            throw new IOException("no tzdata version in " + location);
        }

        String jreVersion = getJreVersion();
        if (!force && jreVersion.compareTo(version) >= 0) {
            System.out.println("JRE tzdata version " + TZDATA_PREFIX + jreVersion + " is the same or newer than "
                + TZDATA_PREFIX + version + ": not updated");
            return;
        }

        ZoneCompiler compiler = new ZoneCompiler();
        for (String name : SOURCE_FILES) {
            if (files.containsKey(name)) {
                compiler.parse(files.get(name));
            }
        }
        if (compiler.zones.isEmpty()) {
            throw new IOException("no zones in " + location);
        }

        File tzdb = new File(System.getProperty("java.home"), "lib/tzdb.dat");
        File tmp = new File(tzdb.getPath() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
            out.write(writeTzdb(version, compiler.compile(), compiler.links));
        }
        Files.move(tmp.toPath(), tzdb.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Map<String, String> readArchive(String location) throws IOException {
        Map<String, String> files = new HashMap<>();
        try (InputStream in = new URL(location).openStream();
             TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                String name = new File(entry.getName()).getName();
                if (entry.isFile() && (SOURCE_FILES.contains(name) || VERSION_FILE.equals(name))) {
                    files.put(name, new String(tar.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return files;
    }

    /**
     * tzdb.dat as the JRE reads it: the version, the region ids, the distinct serialized rules, region to rules,
     * then the links (alias to region).
     */
    private static byte[] writeTzdb(String version, Map<String, ZoneRules> zones, Map<String, String> links) throws IOException {
        Map<String, String> aliases = new TreeMap<>(); // alias -> zone
        for (String alias : links.keySet()) {
            String target = alias;
            for (int i = 0; i < links.size() && !zones.containsKey(target); i++) {
                target = links.get(target); // a link may name another link
            }
            if (!zones.containsKey(alias) && zones.containsKey(target)) {
                aliases.put(alias, target);
            }
        }
        Map<String, ZoneRules> regions = new TreeMap<>(zones);
        aliases.forEach((alias, zone) -> regions.put(alias, zones.get(zone)));
        regions.keySet().removeAll(EXCLUDED_IDS);
        aliases.keySet().removeAll(EXCLUDED_IDS);
        List<String> regionIds = new ArrayList<>(regions.keySet());

        Map<String, Integer> ruleIndexes = new LinkedHashMap<>(); // distinct rules (as text) -> index
        Map<String, byte[]> ruleBytes = new HashMap<>();
        Map<String, String> regionRules = new HashMap<>();
        for (Map.Entry<String, ZoneRules> region : regions.entrySet()) {
            byte[] bytes = serialize(region.getValue());
            String key = Arrays.toString(bytes);
            ruleBytes.putIfAbsent(key, bytes);
            ruleIndexes.putIfAbsent(key, ruleIndexes.size());
            regionRules.put(region.getKey(), key);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeUTF("TZDB");
        out.writeShort(1);
        out.writeUTF(version);
        out.writeShort(regionIds.size());
        for (String regionId : regionIds) {
            out.writeUTF(regionId);
        }
        out.writeShort(ruleIndexes.size());
        for (String key : ruleIndexes.keySet()) {
            out.writeShort(ruleBytes.get(key).length);
            out.write(ruleBytes.get(key));
        }
        out.writeShort(regionIds.size());
        for (int i = 0; i < regionIds.size(); i++) {
            out.writeShort(i);
            out.writeShort(ruleIndexes.get(regionRules.get(regionIds.get(i))));
        }
        out.writeShort(aliases.size());
        for (Map.Entry<String, String> alias : aliases.entrySet()) {
            out.writeShort(regionIds.indexOf(alias.getKey()));
            out.writeShort(regionIds.indexOf(alias.getValue()));
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * The rules in the JRE's own external form: the data that java.time writes for them inside a serialization
     * stream (its class descriptor, then the object's block data).
     */
    private static byte[] serialize(ZoneRules rules) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(stream)) {
            out.writeObject(rules);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.toByteArray()));
        in.readInt(); // magic, version
        if (in.readByte() != 0x73 || in.readByte() != 0x72) { // TC_OBJECT, TC_CLASSDESC
            throw new IOException("unexpected serialized form of the zone rules");
        }
        in.readUTF(); // class name
        in.readLong(); // serialVersionUID
        in.readByte(); // flags
        in.skipBytes(in.readShort() * 3); // no fields for an externalizable class
        in.readByte(); // TC_ENDBLOCKDATA
        in.readByte(); // TC_NULL: no super class descriptor
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int tag = in.readByte(); tag != 0x78; tag = in.readByte()) { // up to TC_ENDBLOCKDATA
            byte[] block = new byte[tag == 0x77 ? in.readUnsignedByte() : in.readInt()]; // TC_BLOCKDATA(LONG)
            in.readFully(block);
            data.write(block);
        }
        return data.toByteArray();
    }

    /**
     * Reads the Rule, Zone and Link lines (zic's source format, keywords and names abbreviated or not) and
     * turns each zone into java.time zone rules.
     */
    static class ZoneCompiler {
        final Map<String, List<RuleLine>> rules = new HashMap<>();
        final Map<String, List<ZoneLine>> zones = new LinkedHashMap<>();
        final Map<String, String> links = new LinkedHashMap<>();

        private List<ZoneLine> continued; // the zone whose last line has an UNTIL

        void parse(String source) throws IOException {
            BufferedReader reader = new BufferedReader(new StringReader(source));
            String line;
            while ((line = reader.readLine()) != null) {
                int comment = line.indexOf('#');
                String[] tokens = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
                if (tokens[0].isEmpty()) {
                    continue;
                }
                try {
                    if (continued != null && !Character.isLetter(tokens[0].charAt(0))) {
                        addZoneLine(continued, tokens, 0);
                    } else if (matches(tokens[0], "rule", 1)) {
                        rules.computeIfAbsent(tokens[1], name -> new ArrayList<>()).add(new RuleLine(tokens));
                    } else if (matches(tokens[0], "zone", 1)) {
                        List<ZoneLine> zone = new ArrayList<>();
                        zones.put(tokens[1], zone);
                        addZoneLine(zone, tokens, 2);
                    } else if (matches(tokens[0], "link", 1)) {
                        links.put(tokens[2], tokens[1]);
                    } else {
                        throw new IOException("unknown line");
                    }
                } catch (RuntimeException e) {
                    throw new IOException("cannot read '" + line + "': " + e, e);
                }
            }
        }

        private void addZoneLine(List<ZoneLine> zone, String[] tokens, int start) {
            ZoneLine zoneLine = new ZoneLine(Arrays.copyOfRange(tokens, start, tokens.length));
            zone.add(zoneLine);
            continued = zoneLine.until == null ? null : zone;
        }

        Map<String, ZoneRules> compile() {
            Map<String, ZoneRules> result = new TreeMap<>();
            for (Map.Entry<String, List<ZoneLine>> zone : zones.entrySet()) {
                try {
                    result.put(zone.getKey(), compile(zone.getValue()));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("cannot compile zone " + zone.getKey() + ": " + e, e);
                }
            }
            return result;
        }

        /**
         * Walks the zone's lines (windows) in order: at each window's start the standard offset and the savings
         * in force may change, inside it the rules' transitions apply, and the rules without end make the last
         * rules of the last window.
         */
        private ZoneRules compile(List<ZoneLine> lines) {
            List<ZoneOffsetTransition> standardTransitions = new ArrayList<>();
            List<ZoneOffsetTransition> transitions = new ArrayList<>();
            List<ZoneOffsetTransitionRule> lastRules = new ArrayList<>();
            ZoneOffset baseStandard = null;
            ZoneOffset baseWall = null;
            ZoneOffset standard = null;
            int savings = 0;
            long start = Long.MIN_VALUE;

            for (ZoneLine line : lines) {
                List<RuleLine> ruleSet = line.rulesName == null ? new ArrayList<>() : rules.get(line.rulesName);
                if (ruleSet == null) {
                    throw new IllegalArgumentException("unknown rules " + line.rulesName);
                }
                // the rule occurrences up to the window's end; in the last window up to a year past its start
                // and past every rule's years, so that its last rules only take over after a whole year
                int startYear = start == Long.MIN_VALUE ? FIRST_YEAR : LocalDateTime.ofEpochSecond(start, 0, ZoneOffset.UTC).getYear();
                int endYear = line.until != null ? line.until.getYear() + 1 : startYear + 1;
                List<RuleLine> forever = new ArrayList<>();
                for (RuleLine rule : ruleSet) {
                    if (rule.to == Year.MAX_VALUE) {
                        forever.add(rule);
                    } else if (line.until == null) {
                        endYear = Math.max(endYear, rule.to + 1);
                    }
                    if (line.until == null) {
                        endYear = Math.max(endYear, rule.from + 1);
                    }
                }
                // negative savings (a winter time) in the window go into the standard offset, as the JRE's own data has them
                int shift = 0;
                for (RuleLine rule : ruleSet) {
                    if (rule.to >= startYear && rule.from <= endYear) {
                        shift = Math.min(shift, rule.savings);
                    }
                }
                ZoneOffset lineStandard = offset(line.standardOffset + shift);

                List<Occurrence> occurrences = new ArrayList<>();
                for (RuleLine rule : ruleSet) {
                    for (int year = rule.from; year <= Math.min(rule.to, endYear); year++) {
                        occurrences.add(new Occurrence(rule, year));
                    }
                }
                occurrences.sort(Comparator.comparing(occurrence -> occurrence.dateTime));

                // savings at the window's start: the fixed amount, else those of the last rule that began by then
                // (its time taken with the offsets in force before the window)
                int lineSavings = line.fixedSavings;
                if (line.rulesName != null) {
                    lineSavings = -shift; // no rule yet
                    for (Occurrence occurrence : occurrences) {
                        if (occurrence.toEpochSecond(standard == null ? lineStandard : standard, savings) > start) {
                            break;
                        }
                        lineSavings = occurrence.rule.savings - shift;
                    }
                }
                ZoneOffset wall = offset(lineStandard.getTotalSeconds() + lineSavings);
                if (standard == null) {
                    baseStandard = lineStandard;
                    baseWall = wall;
                } else {
                    if (!standard.equals(lineStandard)) {
                        standardTransitions.add(ZoneOffsetTransition.of(LocalDateTime.ofEpochSecond(start, 0, standard), standard, lineStandard));
                    }
                    ZoneOffset previousWall = offset(standard.getTotalSeconds() + savings);
                    if (!previousWall.equals(wall)) {
                        transitions.add(ZoneOffsetTransition.of(LocalDateTime.ofEpochSecond(start, 0, previousWall), previousWall, wall));
                    }
                }
                standard = lineStandard;
                savings = lineSavings;

                for (Occurrence occurrence : occurrences) {
                    long epochSecond = occurrence.toEpochSecond(standard, savings);
                    int ruleSavings = occurrence.rule.savings - shift;
                    if (epochSecond > start && (line.until == null || epochSecond < line.untilEpochSecond(standard, savings))
                        && ruleSavings != savings) {
                        ZoneOffset before = offset(standard.getTotalSeconds() + savings);
                        transitions.add(ZoneOffsetTransition.of(LocalDateTime.ofEpochSecond(epochSecond, 0, before), before,
                            offset(standard.getTotalSeconds() + ruleSavings)));
                        savings = ruleSavings;
                    }
                }

                if (line.until == null) {
                    if (forever.size() > 1) {
                        forever.sort(Comparator.comparing(rule -> new Occurrence(rule, 2004).dateTime)); // a leap year
                        for (int i = 0; i < forever.size(); i++) {
                            int savingsBefore = forever.get((i + forever.size() - 1) % forever.size()).savings - shift;
                            lastRules.add(forever.get(i).toTransitionRule(standard, savingsBefore, forever.get(i).savings - shift));
                        }
                    }
                } else {
                    start = line.untilEpochSecond(standard, savings);
                }
            }
            return ZoneRules.of(baseStandard, baseWall, standardTransitions, transitions, lastRules);
        }
    }

    /** Rule NAME FROM TO - IN ON AT SAVE LETTER/S */
    static class RuleLine {
        final int from;
        final int to;
        final Month month;
        final Day day;
        final int atSeconds;
        final TimeDefinition atDefinition;
        final int savings;

        RuleLine(String[] tokens) {
            from = matches(tokens[2], "minimum", 2) ? FIRST_YEAR : Integer.parseInt(tokens[2]);
            to = matches(tokens[3], "maximum", 2) ? Year.MAX_VALUE : matches(tokens[3], "only", 1) ? from : Integer.parseInt(tokens[3]);
            month = month(tokens[5]);
            day = new Day(tokens[6]);
            atSeconds = seconds(tokens[7]);
            atDefinition = timeDefinition(tokens[7]);
            savings = seconds(tokens[8]);
        }

        ZoneOffsetTransitionRule toTransitionRule(ZoneOffset standard, int savingsBefore, int savingsAfter) {
            int dayOfMonth = day.dayOfMonth;
            DayOfWeek dayOfWeek = day.dayOfWeek;
            if (day.before) { // DAY<=N is DAY>=N-6
                dayOfMonth -= 6;
            }
            int days = Math.floorDiv(atSeconds, 86400);
            boolean endOfDay = atSeconds == 86400;
            if (!endOfDay && days != 0) { // 25:00 is 1:00 the day after
                dayOfMonth += days;
                dayOfWeek = dayOfWeek == null ? null : dayOfWeek.plus(days);
            }
            if (dayOfMonth < 1 && dayOfMonth != -1 || dayOfMonth == -1 && days != 0 && !endOfDay) {
                throw new IllegalArgumentException("unsupported rule day " + day.text);
            }
            LocalTime time = endOfDay ? LocalTime.MIDNIGHT : LocalTime.ofSecondOfDay(Math.floorMod(atSeconds, 86400));
            return ZoneOffsetTransitionRule.of(month, dayOfMonth, dayOfWeek, time, endOfDay, atDefinition, standard,
                offset(standard.getTotalSeconds() + savingsBefore), offset(standard.getTotalSeconds() + savingsAfter));
        }
    }

    /** One rule's transition in one year. */
    static class Occurrence {
        final RuleLine rule;
        final LocalDateTime dateTime;

        Occurrence(RuleLine rule, int year) {
            this.rule = rule;
            dateTime = rule.day.date(year, rule.month).atStartOfDay().plusSeconds(rule.atSeconds);
        }

        long toEpochSecond(ZoneOffset standard, int savings) {
            ZoneOffset wall = offset(standard.getTotalSeconds() + savings);
            return rule.atDefinition.createDateTime(dateTime, standard, wall).toEpochSecond(wall);
        }
    }

    /** Zone NAME STDOFF RULES FORMAT [UNTIL], or a continuation line without NAME. */
    static class ZoneLine {
        final int standardOffset;
        final String rulesName;
        final int fixedSavings;
        final LocalDateTime until;
        final TimeDefinition untilDefinition;

        ZoneLine(String[] tokens) {
            standardOffset = seconds(tokens[0]);
            boolean named = !tokens[1].matches("-|-?\\d.*"); // else no rules, or the fixed savings
            rulesName = named ? tokens[1] : null;
            fixedSavings = named ? 0 : seconds(tokens[1]);
            if (tokens.length > 3) {
                int year = Integer.parseInt(tokens[3]);
                Month month = tokens.length > 4 ? month(tokens[4]) : Month.JANUARY;
                LocalDate date = tokens.length > 5 ? new Day(tokens[5]).date(year, month) : LocalDate.of(year, month, 1);
                until = date.atStartOfDay().plusSeconds(tokens.length > 6 ? seconds(tokens[6]) : 0);
                untilDefinition = tokens.length > 6 ? timeDefinition(tokens[6]) : TimeDefinition.WALL;
            } else {
                until = null;
                untilDefinition = null;
            }
        }

        long untilEpochSecond(ZoneOffset standard, int savings) {
            ZoneOffset wall = offset(standard.getTotalSeconds() + savings);
            return untilDefinition.createDateTime(until, standard, wall).toEpochSecond(wall);
        }
    }

    /** ON: 5, lastSun, Sun>=8 or Sun<=25 */
    static class Day {
        final String text;
        final int dayOfMonth; // -1: the last day
        final DayOfWeek dayOfWeek;
        final boolean before; // DAY<=N

        Day(String text) {
            this.text = text;
            int pos = Math.max(text.indexOf(">="), text.indexOf("<="));
            if (text.startsWith("last")) {
                dayOfMonth = -1;
                dayOfWeek = dayOfWeek(text.substring(4));
                before = false;
            } else if (pos > 0) {
                dayOfMonth = Integer.parseInt(text.substring(pos + 2));
                dayOfWeek = dayOfWeek(text.substring(0, pos));
                before = text.charAt(pos) == '<';
            } else {
                dayOfMonth = Integer.parseInt(text);
                dayOfWeek = null;
                before = false;
            }
        }

        LocalDate date(int year, Month month) {
            LocalDate first = LocalDate.of(year, month, 1);
            LocalDate date = dayOfMonth == -1 ? first.with(TemporalAdjusters.lastDayOfMonth()) : first.plusDays(dayOfMonth - 1);
            if (dayOfWeek == null) {
                return date;
            }
            return date.with(before || dayOfMonth == -1 ? TemporalAdjusters.previousOrSame(dayOfWeek) : TemporalAdjusters.nextOrSame(dayOfWeek));
        }
    }

    static boolean matches(String token, String word, int shortest) {
        String lower = token.toLowerCase();
        return lower.length() >= shortest && word.startsWith(lower);
    }

    private static int lookUp(String token, String[] words) {
        int found = -1;
        for (int i = 0; i < words.length; i++) {
            if (matches(token, words[i], 1)) {
                if (found >= 0) {
                    throw new IllegalArgumentException("ambiguous " + token);
                }
                found = i;
            }
        }
        if (found < 0) {
            throw new IllegalArgumentException("unknown " + token);
        }
        return found;
    }

    static Month month(String token) {
        return Month.of(lookUp(token, MONTHS) + 1);
    }

    static DayOfWeek dayOfWeek(String token) {
        return DayOfWeek.of(lookUp(token, DAYS) + 1);
    }

    /** [-]h[:mm[:ss]] with an optional letter after it; "-" is 0 */
    static int seconds(String token) {
        String time = token.replaceAll("[a-zA-Z]$", "");
        if (time.equals("-") || time.isEmpty()) {
            return 0;
        }
        boolean negative = time.startsWith("-");
        String[] parts = (negative ? time.substring(1) : time).split(":");
        int seconds = 0;
        for (int i = 0; i < 3; i++) {
            seconds = seconds * 60 + (i < parts.length ? (int) Double.parseDouble(parts[i]) : 0);
        }
        return negative ? -seconds : seconds;
    }

    static TimeDefinition timeDefinition(String token) {
        switch (Character.toLowerCase(token.charAt(token.length() - 1))) {
            case 's':
                return TimeDefinition.STANDARD;
            case 'u':
            case 'g':
            case 'z':
                return TimeDefinition.UTC;
            default:
                return TimeDefinition.WALL;
        }
    }

    static ZoneOffset offset(int seconds) {
        return ZoneOffset.ofTotalSeconds(seconds);
    }
}
