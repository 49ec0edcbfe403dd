/*
 * Sorts task specs with the lower order first by subtracting their unboxed order values; a null
 * order or a non-TaskSpec argument throws.
 */
package app.jobs.task.spec;

import java.util.Comparator;

/**
 * Orders task specs by their order value.
 */
public class SpecComparator implements Comparator {

	public SpecComparator(JobSpecParser owner) {
	}

  public int compare(Object arg0, Object arg1) {
    TaskSpec s0 = (TaskSpec)arg0;
    TaskSpec s1 = (TaskSpec)arg1;
    return s0.order.intValue() - s1.order.intValue();
  }

}
