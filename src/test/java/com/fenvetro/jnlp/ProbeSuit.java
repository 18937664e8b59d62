package com.fenvetro.jnlp;

import java.io.FileWriter;
import java.io.IOException;

/** A suit main class for the launcher tests: records the jar it came from and its arguments. */
public class ProbeSuit {
    public static void main(String[] args) throws IOException {
        try (FileWriter out = new FileWriter(System.getProperty("probe.out"))) {
            out.write(ProbeSuit.class.getProtectionDomain().getCodeSource().getLocation() + " " + String.join(" ", args));
        }
    }
}
