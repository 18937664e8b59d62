/*
 * Orders version strings by their runs of digits, compared as numbers from left to right; when one
 * list is a prefix of the other, the shorter version sorts first.
 */
package com.fenvetro.jnlp;

import java.util.Comparator;

class VersionComparator implements Comparator<String> {
  static final VersionComparator INSTANCE = new VersionComparator();

  private VersionComparator() {}

  public int compare(String v1, String v2) {
    long[] ns1 = parse(v1);
    long[] ns2 = parse(v2);
    for (int i = 0; i < ns1.length && i < ns2.length; i++) {
      if (ns1[i] != ns2[i])
        return ns2[i] < ns1[i] ? 1 : -1;
    }
    return ns1.length - ns2.length;
  }

  private static long[] parse(String version) {
    // The 0_ prefix guarantees a leading number: for example, "1.8.0_45" becomes "0_1.8.0_45",
    // which parses to [0,1,8,0,45].
    String[] ns = ("0_" + version).split("\\D+");
    long[] res = new long[ns.length];
    for (int i = 0; i < ns.length; i++)
      res[i] = Long.parseLong(ns[i]);
    return res;
  }
}
