/*
 * Sorts Coverage4g objects by level index, highest first; the constructor ignores its argument.
 */
package app.device.agent;

import ch.dorlevan.meltemex.core.persistence.coverageentities.Coverage4g;

import java.util.Comparator;

public class Coverage4gLevelComparator implements Comparator<Object>{
    public Coverage4gLevelComparator(PassiveSessionManager psm) {}

	@Override
	public int compare(Object object1, Object object2) {		
		int level1 = ((Coverage4g)object1).getLevelIndex();
		int level2 = ((Coverage4g)object2).getLevelIndex();
		
		// For example, levels 2 and 7 give 1, so level 7 sorts ahead of level 2.
		if (level1 > level2)
			return -1;
		else if (level1 < level2)
			return 1;
		return 0;
	}
}
