package com.raltarex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: starts a program's main class in a child JVM with this test run's classpath, as the
 * README starts it. Standard error goes to the test log; standard output is returned.
 */
public final class ChildJvm {
    public record Result(int exitCode, String output) {
    }

    private ChildJvm() {
    }

    public static Result run(String mainClass, String... args) {
        return runWith(List.of(), mainClass, args);
    }

    /** The JVM options come after the default classpath, so a "-cp" among them replaces it. */
    public static Result runWith(List<String> jvmOptions, String mainClass, String... args) {
        try {
            Process process = start(jvmOptions, mainClass, args);
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new Result(process.waitFor(), output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Process start(List<String> jvmOptions, String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }
}
