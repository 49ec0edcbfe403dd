/*
 * License kind with an int parcel code and a lowercase label.
 */
package app.call.model;

public enum LicenseType {
    QoE,
    QoS;

    /**
     * QoE writes 1 and QoS 2; a null argument throws NullPointerException from the switch.
     */
    public static int toParcelValue(LicenseType licenseType) {
        switch (licenseType) {
            case QoE:
                return 1;
            case QoS:
                return 2;
            default:
                return 99;
        }
    }

    /**
     * Inverse of toParcelValue: null passes through as null, and any other code, including 99,
     * throws.
     */
    public static LicenseType fromParcelValue(Integer value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case 1:
                return QoE;
            case 2:
                return QoS;
            default:
                throw new IllegalStateException("Unknown License parcel value " + value);
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case QoE:
            return "qoe";
            case QoS:
                return "qos";
            default:
                throw new IllegalStateException("Unknown License value (toString method) ");
        }
    }
}
