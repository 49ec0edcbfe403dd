/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package ch.dorlevan.meltemex.lib.connectivity;

public class Factory {

}
