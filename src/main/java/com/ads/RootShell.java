/*
 * Runs shell commands as root by piping them into one su process and collecting its merged output,
 * and isAvailable builds on that by running id and looking for uid=0. Callers get null when su
 * could not be started or the wait was interrupted, and otherwise a list that may be empty.
 */
package com.ads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class RootShell {

    public static final class SU {

        /**
         * Runs the commands in one su shell and returns its output lines, or null when su could
         * not be run.
         */
        public static List<String> runCommands(String[] commands) {
            List<String> output = new ArrayList<>();
            try {
                // Standard error is merged into standard output so the single read loop below
                // drains both; an unread separate error stream could fill its pipe and stall the
                // shell.
                Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
                try (Writer in = new OutputStreamWriter(process.getOutputStream(),
                        StandardCharsets.UTF_8)) {
                    for (String command : commands) {
                        in.write(command + "\n");
                    }
                    // Closing the writer after exit ends su's input, so the read loop below
                    // reaches end of stream once the shell quits.
                    in.write("exit\n");
                }
                try (BufferedReader out = new BufferedReader(new InputStreamReader(
                        process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = out.readLine()) != null) {
                        output.add(line);
                    }
                }
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            return output;
        }

        public static List<String> runCommand(String command) {
            return runCommands(new String[]{command});
        }

        public static boolean isAvailable() {
            List<String> output = runCommand("id");
            // A null list and output without uid=0, such as a shell running as another user, both
            // count as unavailable.
            if (output != null) {
                for (String line : output) {
                    if (line.contains("uid=0")) {
                        return true;
                    }
                }
            }
            return false;
        }

        private SU() {
        }
    }

    private RootShell() {
    }
}
