/*
 * Runs an external command with stderr merged into stdout and returns that combined output as one
 * string, or null if starting, reading or waiting throws, or if the process has no input stream.
 */
package net.jalsavo.papyrus;

import java.io.InputStream;

import net.jalsavo.papyrus.basekit.StringUtils;

public class ProcessUtils {

    public static String executeCommand(String... command) {
        try {
            Process process = new ProcessBuilder()
                    .command(command)
                    .redirectErrorStream(true)
                    .start();
            InputStream inputStream = process.getInputStream();
            if (inputStream != null) {
                String output = StringUtils.getStringFromStream(inputStream);
                // The output is read before waiting, so the returned text is whatever was read
                // from the process output.
                process.waitFor();
                return output;
            }
            process.waitFor();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
