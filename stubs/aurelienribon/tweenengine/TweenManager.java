/*
 * Stand-in of the tween engine's TweenManager, written for this project: update() advances every
 * tween and group by the time since the last update and drops those that ended.
 */
package aurelienribon.tweenengine;

import java.util.ArrayList;
import java.util.List;

public class TweenManager {
	private final List<TweenGroup> groups = new ArrayList<TweenGroup>();
	private long lastUpdate = System.currentTimeMillis();

	public synchronized void add(Tween tween) {
		add(new TweenGroup(tween));
	}

	/**
	 * A group added while nothing runs starts its clock now, not at the last update.
	 */
	public synchronized void add(TweenGroup group) {
		if (groups.isEmpty())
			lastUpdate = System.currentTimeMillis();
		groups.add(group);
	}

	public synchronized void update() {
		long now = System.currentTimeMillis();
		for (TweenGroup group : groups)
			group.update(now - lastUpdate);
		groups.removeIf(group -> group.getRunningCount() == 0);
		lastUpdate = now;
	}

	/**
	 * @return the number of tweens still running
	 */
	public synchronized int getTweenCount() {
		int count = 0;
		for (TweenGroup group : groups)
			count += group.getRunningCount();
		return count;
	}
}
