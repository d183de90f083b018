package wtg.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Reads what reached the engine stand-in: one line a call, the function's name and then each
 * argument, separated by tabs (the log file is named by the build's engine.log property).
 */
public final class EngineLog {
    private EngineLog() {}

    private static Path path() {
        // The engine.log system property must be set; without it, Paths.get gets null and throws.
        return Paths.get(System.getProperty("engine.log"));
    }

    public static void clear() throws IOException {
        // Creates the file, or truncates it, so that it exists and is empty.
        Files.write(path(), new byte[0]);
    }

    public static List<String> lines() throws IOException {
        // A missing file reads as no calls at all, not as an error.
        return Files.exists(path()) ? Files.readAllLines(path(), StandardCharsets.UTF_8) : Collections.emptyList();
    }

    /** True when a line starts with the function name followed by exactly these arguments. */
    public static boolean has(String function, Object... args) throws IOException {
        // Builds the whole expected line: has("on_result_available", 17) looks for
        // "on_result_available\t17", so a call with more or fewer arguments does not match.
        StringBuilder line = new StringBuilder(function);
        for (Object arg : args) {
            line.append('\t').append(arg);
        }
        return lines().contains(line.toString());
    }

    /** True when some line is a call of this function, whatever its arguments. */
    public static boolean called(String function) throws IOException {
        for (String line : lines()) {
            // Matches the bare name or the name followed by a tab, so that a function whose name
            // merely begins with this one is not counted.
            if (line.equals(function) || line.startsWith(function + "\t")) {
                return true;
            }
        }
        return false;
    }
}
