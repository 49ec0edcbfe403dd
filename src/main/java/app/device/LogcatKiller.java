/*
 * Finds the user that runs this app's package, then kills logcat processes owned by that user
 * whose parent is process 1. It makes two passes over the output of the ps command. The first pass
 * maps the package name to the owner column; the second selects matching logcat rows and kills
 * them by PID. I/O errors are logged and swallowed, and the second pass runs only if the first
 * found an owner.
 */
package app.device;

import app.analytics.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// Kills logcat processes left running under the app's user
public class LogcatKiller implements Runnable {
    public final AppRef appRef;

    public LogcatKiller(AppRef appRef) {
        this.appRef = appRef;
    }

    public void run() {
        String appuserID = null;
        Process process = null;
        try {
            String packageName = appRef.app.context.getApplicationContext().getPackageName();

            // Runs ps as a child process and reads its standard output line by line.
            process = Runtime.getRuntime().exec("ps");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String psLine;
            while ((psLine = bufferedReader.readLine()) != null) {
                // Splits on runs of whitespace. Only rows with exactly nine columns are
                // considered; all other rows are skipped.
                String[] psParts = psLine.split("[\\s]+");
                // Build: 0=UID 2=PPID 8=PROC
                if (psParts.length == 9 && psParts[8].equals(packageName)) {
                    // If several rows match the package, the last one read wins.
                    appuserID = psParts[0];
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
            try {
                appRef.app.logManager.defaultTarget.logError(e);
            } catch (Exception ex) {
            }
        }

        // Waits for the ps child even when reading failed. process is still null here if exec
        // itself threw.
        CommonUtils.waitForProcess(process);

        // Without an owner from the first pass, no process is killed.
        if (appuserID != null) {
            Process killerProcess = null;
            // Only logcat processes of our user whose parent PID is 1
            String appNumber = appuserID;
            try {
                // A fresh ps listing is taken so the PIDs used for killing are current.
                killerProcess = Runtime.getRuntime().exec("ps");

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(killerProcess.getInputStream()));

                String killerLine;
                while ((killerLine = bufferedReader.readLine()) != null) {
                    String[] cmdLine = killerLine.split("[\\s]+");
                    // Build: 0=UID 1=PID 2=PPID 8=PROC

                    if (cmdLine.length == 9 &&
                            cmdLine[0].equals(appNumber) &&
                            cmdLine[2].equals("1") &&
                            cmdLine[8].equals("logcat")) {
                        // Column 1 is parsed as the PID passed to android.os.Process.killProcess.
                        // A row is killed only when all three conditions hold: column 0 equals the
                        // owner, column 2 is "1" and column 8 is "logcat".
                        android.os.Process.killProcess(Integer.valueOf(cmdLine[1]));

                        appRef.app.logManager.defaultTarget.log("Killing: " + killerLine);
                    }
                }
                // Close the buffer
                bufferedReader.close();
            } catch (IOException e) {
                try {
                    appRef.app.logManager.defaultTarget.logError(e);
                } catch (Exception ex) {
                }
            }

            // Waits for the second ps child, as after the first pass.
            CommonUtils.waitForProcess(killerProcess);
        }
    }


}
