package eltabex.domain.test;

import junit.framework.Assert;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Counts the event batches it is told of, so that a test can check how many were sent since its
 * last check.
 */
public class TestListener implements IEventObserver
{
	/**
	 * Batches since the last check; every check resets it to zero.
	 */
	private int d_count;

	@Override
	public void update(Events events)
	{
		d_count++;
	}

	/** Fails unless at least one batch was sent since the last check. */
	public void ensureEvent()
	{
		Assert.assertTrue("no event was sent", d_count > 0);
		d_count = 0;
	}

	/** Fails unless exactly count batches were sent since the last check. */
	public void ensureEvent(int count)
	{
		Assert.assertEquals(count, d_count);
		d_count = 0;
	}

	/** Fails if any batch was sent since the last check. */
	public void ensureNoEvent()
	{
		ensureEvent(0);
	}
}
