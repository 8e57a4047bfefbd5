package garriRel.GUI.Animations;

import static org.junit.Assert.assertEquals;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenGroup;

import org.junit.Test;

public class TweenLooperTest {

    private final float[] values = new float[3];

    private Tween tween(int index, float to, long duration) {
        return new Tween(value -> values[index] = value, 0, to, duration);
    }

    @Test
    public void addedTweensAndGroupsRunToTheirEnd() throws InterruptedException {
        TweenLooper looper = TweenLooper.getInstance();
        looper.addT(tween(0, 10, 100));
        Thread.sleep(50);
        float halfway = values[0];
        Thread.sleep(200); // ended: the looper waits for the next tween
        assertEquals(10, values[0], 0);
        looper.addG(new TweenGroup(tween(1, 5, 100), tween(2, -5, 200)));
        for (int i = 0; i < 100 && values[2] != -5; i++)
            Thread.sleep(20);
        assertEquals(true, halfway > 0 && halfway < 10);
        assertEquals(5, values[1], 0);
        assertEquals(-5, values[2], 0);
    }
}
