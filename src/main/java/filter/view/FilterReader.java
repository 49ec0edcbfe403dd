/*
 * Exposes a filter's settings for reading, with toWriter giving the matching writable view.
 */
package filter.view;

import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

public interface FilterReader {
	public FilterWriter toWriter();

	public Integer getPriority();

	public Integer getLimit();

	public LoopSpec getRange();

	public TaskSpec getSpec();

	public Integer getCount();

	public Integer getOffset();
	
}
