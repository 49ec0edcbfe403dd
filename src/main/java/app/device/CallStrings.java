/*
 * Turns numeric telephony codes into display text. Call end causes and answer codes are mapped by
 * switch to keys of the shared ConfigProvider in codec, whose lookup supplies the text, while a
 * few codes are answered by literal strings. Call states use fixed names. Codes that no case
 * covers come back as their decimal number.
 */
package app.device;

import android.telephony.TelephonyManager;

public class CallStrings {

    /**
     * Shared by both lookup methods. Because it is public, static and not final, replacing it
     * changes the text every later call returns.
     */
    public static ConfigProvider codec = new ConfigProvider();

    /**
     * All members are static, so instances carry no state.
     */
    public CallStrings() {

    }

    /**
     * Get the text for a call end cause code.
     * Unknown codes are returned as their number.
     */
    public static String getCauseText(int cause) {
        // Cases match exactly. 65535 and -1 are separate cases, so a cause must already arrive in
        // the form of one of them to be matched.
        switch (cause) {
            case 1000: return codec.lookup("T");
            case 1001: return codec.lookup("U");
            case 1002: return codec.lookup("V");
            case 1003: return codec.lookup("W");
            case 1004: return codec.lookup("X");
            case 1005: return codec.lookup("Y");
            case 1006: return codec.lookup("Z");
            case 1007: return codec.lookup("AA");
            case 1008: return codec.lookup("AB");
            case 1009: return codec.lookup("AC");
            case 65535: return codec.lookup("AD");
            case -1: return codec.lookup("A");
            case 0: return codec.lookup("B");
            case 1: return codec.lookup("C");
            case 16: return codec.lookup("D");
            case 17: return codec.lookup("E");
            // Returned as a literal, without going through codec.
            case 19: return "User alerting no answer";
            case 22: return codec.lookup("F");
            case 30: return codec.lookup("G");
            case 31: return codec.lookup("H");
            case 34: return codec.lookup("I");
            case 41: return codec.lookup("J");
            case 42: return codec.lookup("K");
            case 44: return codec.lookup("L");
            case 49: return codec.lookup("M");
            case 58: return codec.lookup("N");
            case 68: return codec.lookup("O");
            case 240: return codec.lookup("P");
            case 241: return codec.lookup("Q");
            case 242: return codec.lookup("R");
            case 243: return codec.lookup("S");
        }
        // Any cause without a case falls through to here; for example, 500 yields "500".
        return String.valueOf(cause);
    }

    /**
     * Get the name of a TelephonyManager.CALL_STATE_... value.
     * Returns "Idle", "Ringing", "Offhook" or "Unknown".
     */
    public static String getCallStateName(int state) {
        // This default is kept for any value that equals none of the three TelephonyManager
        // constants.
        String stateText = "Unknown";
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                stateText = "Idle";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                stateText = "Ringing";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                stateText = "Offhook";
                break;
        }
        return stateText;
    }

    /**
     * Maps an answer code to text. -1 and each value from 0 through 36 go through codec with one
     * key per code, and 100 is a fixed literal.
     */
    public static String getAnswerText(int answerCode) {
        switch (answerCode) {
            case 100: return "No answer";
            case 0: return codec.lookup("b");
            case 1: return codec.lookup("c");
            case 2: return codec.lookup("d");
            case 3: return codec.lookup("e");
            case 4: return codec.lookup("f");
            case 5: return codec.lookup("g");
            case 6: return codec.lookup("h");
            case 7: return codec.lookup("i");
            case 8: return codec.lookup("j");
            case 9: return codec.lookup("k");
            case 10: return codec.lookup("l");
            case 11: return codec.lookup("m");
            case 12: return codec.lookup("n");
            case 13: return codec.lookup("o");
            case 14: return codec.lookup("p");
            case 15: return codec.lookup("q");
            case 16: return codec.lookup("r");
            case 17: return codec.lookup("s");
            case 18: return codec.lookup("t");
            case 19: return codec.lookup("u");
            case 20: return codec.lookup("v");
            case 21: return codec.lookup("w");
            case 22: return codec.lookup("x");
            case 23: return codec.lookup("y");
            case 24: return codec.lookup("z");
            case 25: return codec.lookup("aa");
            case 26: return codec.lookup("ab");
            case 27: return codec.lookup("ac");
            case 28: return codec.lookup("ad");
            case 29: return codec.lookup("ae");
            case 30: return codec.lookup("af");
            case 31: return codec.lookup("ag");
            case 32: return codec.lookup("ah");
            case 33: return codec.lookup("ai");
            case 34: return codec.lookup("aj");
            case 35: return codec.lookup("ak");
            case 36: return codec.lookup("al");
            case -1: return codec.lookup("a");
        }

        // Codes outside those cases come back as their number; for example, 37 yields "37".
        return String.valueOf(answerCode);
    }

}
