/*
 * Writable view of filter values, with toReader for reading them back; priority and limit take
 * Integer, the other numeric setters take plain int.
 */
package filter.view;

import app.jobs.task.spec.LoopSpec;

public interface FilterWriter {
	public void setPriority(Integer value);

	public void setLimit(Integer value);

	public void setCount(int value);

	public FilterReader toReader();

	public void setOffset(int value);

	public void setFlags(int value);

	public void setMode(int value);

	public void setRange(LoopSpec value);
	
}
