package de.melverel.diagnostics.utils.network;

import de.melverel.diagnostics.utils.io.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Network probes run with the system's ping tool.
 */
public class NetBench {

    /** "64 bytes from 10.0.0.1: icmp_seq=1 ttl=64 time=0.045 ms" */
    private static final Pattern REPLY = Pattern.compile("bytes from ([^\\s:]+).*time=([0-9.]+)");
    /** "From 10.0.0.1 icmp_seq=1 Time to live exceeded" */
    private static final Pattern EXCEEDED = Pattern.compile("^From ([^\\s:]+)");

    /**
     * One hop of a trace route: sends one echo request to host with the given TTL and returns
     * "milliseconds,hop-address,host", where the hop is the host itself when it answered or the
     * router at which the TTL ran out. Null when nothing answered within the timeout.
     */
    public static String newTraceRoute(String host, float timeoutMs, int ttl) {
        int timeoutSeconds = Math.max(1, (int) Math.ceil(timeoutMs / 1000));
        Process process = null;
        try {
            long start = System.nanoTime();
            process = new ProcessBuilder("ping", "-c", "1", "-t", String.valueOf(ttl),
                    "-W", String.valueOf(timeoutSeconds), host).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String result = null;
            while ((line = reader.readLine()) != null) {
                if (result != null) {
                    continue;
                }
                Matcher reply = REPLY.matcher(line);
                if (reply.find()) {
                    result = reply.group(2) + "," + reply.group(1) + "," + host;
                    continue;
                }
                Matcher exceeded = EXCEEDED.matcher(line.trim());
                if (exceeded.find()) {
                    float elapsed = (System.nanoTime() - start) / 1000000f;
                    result = elapsed + "," + exceeded.group(1) + "," + host;
                }
            }
            process.waitFor(timeoutSeconds + 1, TimeUnit.SECONDS);
            return result;
        } catch (Exception e) {
            Logger.error("newTraceRoute", e.toString());
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
