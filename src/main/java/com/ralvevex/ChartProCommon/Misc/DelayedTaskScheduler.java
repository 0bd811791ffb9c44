/*
 * Debounces work on a single java.util.Timer thread. Each schedule() cancels whatever task is
 * still waiting and queues a fresh one built by the TaskFactory, so only the last call within a
 * delay window runs. Both schedule() and cancel() lock on the timer, so cancel-and-replace happens
 * as one step. For example, with a 500 ms delay, calls at 0 and 300 ms give a single run at about
 * 800 ms.
 */
package com.ralvevex.ChartProCommon.Misc;

import java.util.Timer;
import java.util.TimerTask;

//##################################################################
// DelayedTaskScheduler
//##################################################################
public class DelayedTaskScheduler {

	private TaskFactory taskFactory;
	private Timer timer = new Timer();
	private final long delayMillis;
	private TimerTask pendingTask;
	
	//---------------------------------------------------------
	// DelayedTaskScheduler()
	//---------------------------------------------------------
	public DelayedTaskScheduler(long delayMillis, TaskFactory taskFactory) {
		
		this.delayMillis=delayMillis;
		this.taskFactory=taskFactory;
	}
	
	//---------------------------------------------------------
	// cancelPending()
	//---------------------------------------------------------
	private void cancelPending() {
		
		// purge() drops cancelled tasks from the timer queue; cancelling a task that already ran
		// or was already cancelled has no effect.
		timer.purge();
		
		if (pendingTask!=null)
			pendingTask.cancel();
	}
	
	//---------------------------------------------------------
	// schedule()
	//---------------------------------------------------------
	public void schedule() {
		
		//We need to cancel any pending task 
		synchronized(timer) {
			
			cancelPending();
			
			// A new TimerTask is needed every time because a TimerTask that has been scheduled
			// once cannot be passed to Timer.schedule again.
			pendingTask = taskFactory.createTask();
			
			timer.schedule(pendingTask, delayMillis);
		}
	}

	public void reschedule() {
		
		schedule();
	}
	
	//---------------------------------------------------------
	// cancel()
	//---------------------------------------------------------
	public void cancel() {
	
		synchronized(timer) {
			
			cancelPending();
		}
	}
	
	//---------------------------------------------------------
	// Interface TaskFactory
	//---------------------------------------------------------
	public interface TaskFactory {
	
		public TimerTask createTask();
	};
}
