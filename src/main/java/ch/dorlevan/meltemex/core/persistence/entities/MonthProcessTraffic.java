/*
 * An Entity subclass that declares no columns or accessors of its own.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import ch.dorlevan.persistence.Entity;

public class MonthProcessTraffic extends Entity {
}
