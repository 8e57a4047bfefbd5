/*
 * Checks that the shared looper advances tweens, added singly or as a group, until each holds its
 * end value. Each tween writes into one slot of values, which the test polls from its own thread.
 */
package garriRel.GUI.Animations;

import static org.junit.Assert.assertTrue;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenGroup;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class TweenLooperTest {

    private final float[] values = new float[3];

    private Tween tween(int index, float to, long duration) {
        return new Tween(value -> values[index] = value, 0, to, duration);
    }

    /**
     * Polls up to 250 times, 20 ms apart, so for about 5 s, then fails if the condition still does
     * not hold.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void addedTweensAndGroupsRunToTheirEnd() throws InterruptedException {
        TweenLooper looper = TweenLooper.getInstance();
        looper.addT(tween(0, 10, 1000));
        waitUntil(() -> values[0] > 0);
        assertTrue(values[0] < 10);
        waitUntil(() -> values[0] == 10);

        Thread.sleep(100); // nothing runs: the looper waits for the next tween
        looper.addG(new TweenGroup(tween(1, 5, 100), tween(2, -5, 200)));
        waitUntil(() -> values[1] == 5 && values[2] == -5);
    }
}
