package ch.dorlevan.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static column token of an entity. The constants of Type are read by ordinal, so their
 * order must not change.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	enum Type {
		String, Integer, Long, Boolean, Double
	}

	String name();

	boolean id() default false;

	Type type();

	/**
	 * Names of the indexes the column belongs to, separated by ";".
	 */
	String index() default "";
}
