/*
 * Renders a byte count in KB, MB or GB with 1024-based units and keeps the sign of negative sizes.
 */
package app.format;

import java.text.DecimalFormat;

public class FileSizeFormatter {
    public static String formatSize(float size) {
        float sign = Math.signum(size);
        float abs = Math.abs(size);

        size = abs;

        float kb = size / 1024;
        float mb = size / (1024 * 1024);
        float gb = size / (1024 * 1024 * 1024);

        // The largest unit whose value reaches 1 wins, and anything under 1 KB still shows as KB;
        // for example, 512 gives 0.5 KB.
        size = gb >= 1 ? gb : mb >= 1 ? mb : kb;

        String suffix = gb >= 1 ? "GB" : mb >= 1 ? "MB" : "KB";
        size *= sign;

        DecimalFormat f;
        // Example: 1536 bytes is 1.5 KB and prints as "2 KB", because KB and MB values use pattern
        // "0".
        if (size < 1) {
            f = new DecimalFormat("0.#");
        }
        else if (gb < 1) {
            // no digits after comma for KB and MB
            f = new DecimalFormat("0");
        }
        else if (size < 10) {
            // GB below 10 gets two decimal digits
            f = new DecimalFormat("0.##");
        }
        else {
            f = new DecimalFormat("0.#");
        }

        return "" + f.format(size) + " " + suffix;
    }
}
