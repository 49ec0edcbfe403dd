/*
 * Empty Marker implementation with no state and no behaviour of its own.
 */
package app.device;

public class IdentityStub implements Marker {

    public IdentityStub() {
    }

}
