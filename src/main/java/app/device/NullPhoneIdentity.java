/*
 * LabelPair whose key and value are both always null.
 */
package app.device;

public class NullPhoneIdentity implements LabelPair {
    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }
}
