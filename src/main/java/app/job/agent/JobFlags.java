/*
 * Process-wide logging switch, set by each JobExecutorAgent constructor.
 */
package app.job.agent;

public class JobFlags {
    public static boolean loggingEnabled = false;
}
