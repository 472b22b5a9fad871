package com.ralrevio.connector.util.threading;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility class to poll every pollTimeMs milliseconds. 
 * 
 * To use, create a subclass and implement its onPoll() method:
 * 
 * 	poller = new Poller(100) {
 *		@Override
 *		protected void onPoll() {
 *			if (..done..) {
 *				stop();
 *			}
 *		}
 *	};
 *
 *
 *To start polling call Poller.start(). onPoll() is called on the thread that created the poller, every pollTimeMs.
 *To cancel polling call Poller.stop().
 */
public abstract class Poller {

	protected abstract void onPoll();
	
	private final Handler handler = new Handler();
	
    private final AtomicBoolean polling = new AtomicBoolean(false);
    
    private final AtomicInteger pollTimeMs;
    
    private final AtomicLong pollCount = new AtomicLong(0);
    
    public Poller(int pollTimeMs) {
		this.pollTimeMs = new AtomicInteger(pollTimeMs);
	}
    
    public void start() {
    	start(false);
    }
    
    /**
     * With onThisThread the first poll is posted at once; otherwise it comes after one interval.
     * Either way the count restarts at zero.
     */
    public void start(boolean onThisThread) {
    	polling.set(true);
    	pollCount.set(0L);
    	
        if (onThisThread) {
        	handler.post(pollTask);
        }
        else {
        	scheduleNext();
        }
    }
    
    private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// The flag matters when stop() is called inside onPoll(). scheduleNext() still queues
			// one more run, which then does nothing.
			if (polling.get()) {
				pollCount.incrementAndGet();
				onPoll();
				scheduleNext();
			}
		}
	};
	
    private void scheduleNext() {
    	// Removing first keeps at most one poll pending, so calling start() twice does not double
    	// the rate.
    	handler.removeCallbacks(pollTask);
    	handler.postDelayed(pollTask, pollTimeMs.get());
    }
    
    public void stop() {
    	polling.set(false);
    	handler.removeCallbacks(pollTask);
    }
    
    public void resetPollCount() {
    	pollCount.set(0);
    }
    
    public long getPollCount() {
    	return pollCount.get();
    }
    
    /**
     * Uses the current interval: 5 polls at 100 ms give 500.
     */
    public long getPollCountMs() {
    	return pollCount.get() * pollTimeMs.get();
    }
    
    public void restart() {
    	restart(false);
    }
    
    public void setPollTimeMs(int pollTimeMs) {
    	// The count is reset (restarting if polling), so getPollCountMs never mixes intervals.
    	this.pollTimeMs.set(pollTimeMs);
		if (polling.get()) {
			restart();
		}
		else {
			resetPollCount();
		}
    }
    
    public void restart(boolean onThisThread) {
    	stop();
    	start(onThisThread);
    }
    
    public boolean isPolling() {
    	return polling.get();
    }
    
}
