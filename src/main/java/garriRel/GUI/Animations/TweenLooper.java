/*
 * Drives a single TweenManager on its own background thread, created and started lazily on the
 * first getInstance call through the holder class. The loop updates the tweens, sleeps 20 ms
 * between passes, and blocks on the object's monitor while no tween is running until addT or addG
 * notify it.
 */
package garriRel.GUI.Animations;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenGroup;
import aurelienribon.tweenengine.TweenManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TweenLooper extends Thread
{

	private TweenManager manager = null;
	private boolean active = true;
	private final long timeout = 20;
	/**
	 * Registered as a JVM shutdown hook, so the loop stops after its current pass at shutdown.
	 */
	private final Runnable onClose = new Runnable()
	{
		@Override
		public void run()
		{
			active = false;

		}
	};

	private TweenLooper()
	{
		init();
	}

	private void init()
	{
		manager = new TweenManager();
		Runtime.getRuntime().addShutdownHook(new Thread(onClose));
		start();
	}

	@Override
	public void run()
	{
		while (active)
		{
			manager.update();
            // Sleep until a new tween is added when nothing is running. The count is checked under
            // the lock that wakeThread takes, so a tween added meanwhile is not missed.
            synchronized (this)
            {
                if (manager.getTweenCount() == 0)
                {
                    waitFor();
                }
            }
            try
            {
                // An interrupt during this sleep ends the loop, while one during waitFor is only
                // logged and the loop goes on.
                Thread.sleep(timeout);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
                active = false;
            }

		}

	}

	public synchronized void waitFor()
	{
		try
		{
			wait();
		}
        catch (InterruptedException ex)
        {
            Logger.getLogger(TweenLooper.class.getName()).log(Level.SEVERE, null, ex);
        }
	}

	public synchronized void wakeThread()
	{
		notify();
	}

	/**
	 * The notify wakes the loop if it is blocked waiting for work.
	 */
	public void addT(Tween t)
	{
		this.manager.add(t);
        wakeThread();
	}

	public void addG(TweenGroup t)
	{
		this.manager.add(t);
        wakeThread();
	}

	public static TweenLooper getInstance()
	{
		return TweenLooperHolder.INSTANCE;
	}

	private static class TweenLooperHolder
	{

		private static final TweenLooper INSTANCE = new TweenLooper();
	}

}
