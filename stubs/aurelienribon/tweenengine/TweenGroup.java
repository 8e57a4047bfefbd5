/*
 * Stand-in of the tween engine's TweenGroup, written for this project: its tweens run together.
 */
package aurelienribon.tweenengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TweenGroup {
	private final List<Tween> tweens;

	public TweenGroup(Tween... tweens) {
		this.tweens = new ArrayList<Tween>(Arrays.asList(tweens));
	}

	/**
	 * Advances every tween by delta milliseconds and drops those that ended.
	 */
	void update(long delta) {
		for (Tween tween : tweens)
			tween.update(delta);
		tweens.removeIf(Tween::isFinished);
	}

	int getRunningCount() {
		return tweens.size();
	}
}
