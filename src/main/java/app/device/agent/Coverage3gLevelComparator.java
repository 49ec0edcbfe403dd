/*
 * Sorts Coverage3g objects by level index, highest first; the constructor ignores its argument.
 */
package app.device.agent;

import ch.dorlevan.meltemex.core.persistence.coverageentities.Coverage3g;

import java.util.Comparator;

public class Coverage3gLevelComparator implements Comparator<Object>{
    public Coverage3gLevelComparator(PassiveSessionManager psm) {}

	@Override
	public int compare(Object object1, Object object2) {		
		int level1 = ((Coverage3g)object1).getLevelIndex();
		int level2 = ((Coverage3g)object2).getLevelIndex();
		
		// For example, levels 5 and 2 give -1, so level 5 sorts ahead of level 2.
		if (level1 > level2)
			return -1;
		else if (level1 < level2)
			return 1;
		return 0;
	}
}
