/*
 * Transfer direction, tied to an HTTP method and a parcel code.
 */
package app.call.model;

public enum NetDirection {
    Up,
    Down;

    /**
     * Down maps to GET and Up to PUT.
     */
    public String getHttpMethod() {
        switch (this) {
            case Down:
                return "GET";
            case Up:
                return "PUT";
            default:
                return "";
        }
    }

    /**
     * Up is 1 and Down is 2; fromParcelValue throws on the 99 fallback, and a null argument throws
     * NullPointerException.
     */
    public static int toParcelValue(NetDirection direction) {
        switch (direction) {
            case Down:
                return 2;
            case Up:
                return 1;
        }
        return 99;
    }

    public static NetDirection fromParcelValue(Integer value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case 1:
                return Up;
            case 2:
                return Down;
        }
        throw new IllegalStateException("Unknown NetDirection parcel value " + value);
    }


}
