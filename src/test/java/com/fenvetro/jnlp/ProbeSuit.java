package com.fenvetro.jnlp;

import java.io.FileWriter;
import java.io.IOException;

/** A suit main class for the launcher tests: records the jar it came from and its arguments, and prints them. */
public class ProbeSuit {
    public static void main(String[] args) throws IOException {
        System.out.println("probe out " + String.join(" ", args));
        System.err.println("probe err " + String.join(" ", args));
        try (FileWriter out = new FileWriter(System.getProperty("probe.out"))) {
            // With no arguments the line ends in a space: PlatformTest expects
            // ".../suit/2.0/probe.jar " for this reason.
            out.write(ProbeSuit.class.getProtectionDomain().getCodeSource().getLocation() + " " + String.join(" ", args));
        }
    }
}
