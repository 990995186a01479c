package com.example.ikea.vamdodoma;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the shop stand-in (stubs/server) as its own JVM process, once per test JVM (so each test
 * class meets the seeded data), on the port
 * that the build gives (-Dshop.port; the app reaches it through -Dhttps.proxyHost/-Port), and
 * reads the "SMS" lines it logs.
 */
public final class ShopStandIn {
    static final File LOG = new File("target/shop-server.log");
    private static Process process;

    private ShopStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (process != null) return;
        String port = System.getProperty("shop.port", "18643");
        String gson = null;
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            if (new File(entry).getName().startsWith("gson-")) gson = entry;
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", gson, "stubs/server/ShopServer.java", port, "target/shop.p12", "changeit",
                "stubs/server/shop-data.json");
        pb.redirectErrorStream(true);
        pb.redirectOutput(LOG);
        process = pb.start();
        Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            started.destroy();
            try {
                started.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
        long end = System.currentTimeMillis() + 60000;
        while (!log().contains("READY")) {
            if (!process.isAlive() || System.currentTimeMillis() > end)
                throw new IllegalStateException("shop stand-in did not start: " + log());
            Thread.sleep(100);
        }
        new Socket("127.0.0.1", Integer.parseInt(port)).close();
    }

    static String log() throws IOException {
        return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The last SMS code that the stand-in "sent" to this phone (digits). */
    public static String lastSms(String phoneDigits) throws IOException {
        Matcher m = Pattern.compile("(?m)^SMS " + phoneDigits + " (\\d{6})").matcher(log());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }
}
