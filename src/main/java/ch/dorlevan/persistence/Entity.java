package ch.dorlevan.persistence;

import app.persistence.EntityDefinition;

/**
 * Base of every stored row: one value per column, in the order of its definition.
 */
public abstract class Entity {
	private EntityDefinition<?> definition;
	private Object[] values;

	public Object get(Object column) {
		return values[definition.columnIndexes.get(column)];
	}

	public void set(Object column, Object value) {
		values[definition.columnIndexes.get(column)] = value;
	}

	public Object[] getValues() {
		return values;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}

	public void setDefinition(EntityDefinition<?> definition) {
		this.definition = definition;
	}
}
