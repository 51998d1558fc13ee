/*
 * A boolean flag guarded by this object's monitor: wait_for_true blocks until set_true is called,
 * or throws Timed_out once the deadline passes.
 */
package com.elredor.core.util;

public class Condition
{
	public static class Timed_out extends Exception
	{
	}
	
	private boolean value;
	
	public Condition(boolean value)
	{
		this.value=value;
	}
	
	public synchronized void set_true()
	{
		value=true;
		notifyAll();
	}
	
	public synchronized void reset()
	{
		value=false;
	}
	
	public synchronized void wait_for_true(long ms) throws InterruptedException, Timed_out
	{
		long end=System.currentTimeMillis()+ms;
		while(!value)
		{
			// Recomputed on each wakeup so that early wakeups wait only for the time left.
			long left=end-System.currentTimeMillis();
			if(left<=0)
			{
				throw new Timed_out();
			}
			wait(left);
		}
	}
}
