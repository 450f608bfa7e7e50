package soot.HjToJimple;

import java.util.Arrays;

/**
 * The translator's start: {@code Main <use> args...}. Each use runs one part of the translator.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        String use = args.length > 0 ? args[0] : "";
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        switch (use) {
        default:
            System.err.println("usage: Main <use> args...");
            System.exit(2);
        }
    }
}
