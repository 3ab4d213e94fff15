package com.my.evolution;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Captures what the Unity stand-in prints, while still echoing it. */
public class UnityOut {
    private static final PrintStream REAL = System.out;
    private static ByteArrayOutputStream buf;

    public static void start() {
        buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true) {
            @Override public void println(String s) { super.println(s); REAL.println(s); }
        });
    }

    public static List<String> lines() {
        List<String> out = new ArrayList<>();
        for (String l : buf.toString().split("\n")) if (l.startsWith("UnitySendMessage ")) out.add(l.substring(17));
        return out;
    }

    /** True when Unity got method with exactly data (object name not compared). */
    public static boolean has(String method, String data) {
        for (String l : lines()) if (l.substring(l.indexOf(' ') + 1).equals(method + " " + data)) return true;
        return false;
    }
}
