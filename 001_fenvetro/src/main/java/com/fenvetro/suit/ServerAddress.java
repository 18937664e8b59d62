/*
 * Keeps a registry of known server addresses, each a host:port string with a set of tags for
 * module (user GUI or admin) and domain, such as demo. Every constructed instance registers itself
 * in a shared static list, and the predefined constants fill it at class load. Callers filter the
 * registry with tag predicates built by with and without, which getAddresses chains together.
 * isProductionServer and isDemoServer classify a host by substring match against those filtered
 * addresses.
 */
package com.fenvetro.suit;

import static com.fenvetro.suit.ServerAddress.Tag.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Known server addresses, each marked with a set of tags.
 */
public class ServerAddress {

    public enum Tag {
        //Module tag
        USERGUI, ADMIN,
        //Domain tag
        SUIT, DEMO, SCHWAB, THINKORSWIM, TDAMERITRADE
    }

    /**
     * Must stay declared above the constants: static initializers run in textual order, so
     * otherwise each constructor would add to a null list and class loading would fail.
     */
    private static final List<ServerAddress> ALL_ADDRESSES = new ArrayList<>();
    
    public static final ServerAddress SCHWAB_1 = new ServerAddress("desktop1.broker.example:443", USERGUI, SCHWAB); 
    public static final ServerAddress SCHWAB_2 = new ServerAddress("desktop2.broker.example:443", USERGUI, SCHWAB); 
    public static final ServerAddress SCHWAB_3 = new ServerAddress("desktop3.broker.example:443", USERGUI, SCHWAB); 
    public static final ServerAddress SCHWAB_DEMO = new ServerAddress("practice-desktop.broker.example:443", USERGUI, DEMO, SCHWAB); 
    public static final ServerAddress SCHWAB_ADMIN = new ServerAddress("admin.secured.broker.example:7002", ADMIN, SCHWAB); 
    public static final ServerAddress DEMO_SCHWAB_ADMIN = new ServerAddress("admin-practice.secured.broker.example:7002", ADMIN, DEMO, SCHWAB); 

    public static final ServerAddress TOS_1 = new ServerAddress("team.trading.example:7002", USERGUI, THINKORSWIM); 
    public static final ServerAddress TOS_2 = new ServerAddress("team.trading.example:443", USERGUI, THINKORSWIM);
    public static final ServerAddress TOS_1_DEMO = new ServerAddress("demo.trading.example:7002", USERGUI, DEMO, THINKORSWIM);
    public static final ServerAddress TOS_2_DEMO = new ServerAddress("demo.trading.example:443", USERGUI, DEMO, THINKORSWIM);
    public static final ServerAddress TDA_1 = new ServerAddress("partner.trading.example:443", USERGUI, TDAMERITRADE);

    public static final ServerAddress TOS_ADMIN = new ServerAddress("admin.internal.example:7002", THINKORSWIM, ADMIN); 
    public static final ServerAddress TOS_DEMO_ADMIN = new ServerAddress("admin.dr.internal.example:7002", THINKORSWIM, ADMIN, DEMO); 

    private final String address;
    /**
     * An EnumSet, so duplicate tags passed to the constructor collapse to one entry and no tags
     * gives an empty set.
     */
    private final Set<Tag> tags = EnumSet.noneOf(Tag.class);

    public ServerAddress(String address, Tag... tags) {
        this.address = address;
        this.tags.addAll(Arrays.asList(tags));
        // Registration happens for every instance, including ones created outside this class, so
        // they also become visible to getAddresses and the host checks.
        ALL_ADDRESSES.add(this);
    }

    public String getAddress() {
        return address;
    }

    public Set<Tag> getTags() {
        // Returns a copy so callers can't change the tags the predicates read.
        return EnumSet.copyOf(tags);
    }

    public static List<ServerAddress> getAllAddresses() {
        // Returns a snapshot; later registrations don't appear in it.
        return new ArrayList<>(ALL_ADDRESSES);
    }

    /**
     * Matches when the host is a substring of the host:port string of any user-GUI or admin
     * address without the DEMO tag, so a bare hostname matches without its port. A null host makes
     * String.contains throw.
     */
    public static boolean isProductionServer(String host) {
        return getAddresses(ServerAddress.with(USERGUI).or(ServerAddress.with(ADMIN)),
                ServerAddress.without(DEMO))
                .anyMatch(address -> address.getAddress().contains(host));
    }

    /**
     * Same substring match, restricted to addresses tagged DEMO.
     */
    public static boolean isDemoServer(String host) {
        return getAddresses(ServerAddress.with(USERGUI).or(ServerAddress.with(ADMIN)), 
                ServerAddress.with(DEMO))
                .anyMatch(address -> address.getAddress().contains(host));
    }

    /**
     * Filters are ANDed in the order given; with no filters the stream yields every registered
     * address. The stream is lazy and reads the live list when consumed.
     */
    public static Stream<ServerAddress> getAddresses(Predicate<ServerAddress>... filters) {
        Stream<ServerAddress> addresses = ALL_ADDRESSES.stream();
        for (Predicate<ServerAddress> filter : filters) {
            addresses = addresses.filter(filter);
        }
        return addresses;
    }

    public static Predicate<ServerAddress> with(Tag tag) {
        // Reads the private tags set directly rather than through the copying getter.
        return address -> address.tags.contains(tag);
    }

    public static Predicate<ServerAddress> without(Tag tag) {
        return address -> !address.tags.contains(tag);
    }
}
