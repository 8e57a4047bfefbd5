/*
 * Stand-in of the tween engine's Tween, written for this project (the engine that Maven Central
 * serves has no TweenGroup and no TweenManager.update()). It moves one value of its target from a
 * start to an end over a duration, linearly.
 */
package aurelienribon.tweenengine;

public class Tween {

	/**
	 * What a tween moves: it is handed each new value.
	 */
	public interface Target {
		void setValue(float value);
	}

	private final Target target;
	private final float from;
	private final float to;
	private final long duration;
	private long elapsed = 0;

	public Tween(Target target, float from, float to, long durationMillis) {
		this.target = target;
		this.from = from;
		this.to = to;
		this.duration = durationMillis;
	}

	/**
	 * Advances the tween by delta milliseconds and hands the target its value.
	 */
	void update(long delta) {
		elapsed = Math.min(duration, elapsed + delta);
		target.setValue(duration == 0 ? to : from + (to - from) * elapsed / duration);
	}

	public boolean isFinished() {
		return elapsed >= duration;
	}
}
