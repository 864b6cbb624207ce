/*
 * Runs handleCommand on a new thread and starts a 2000 ms Timer as a watchdog. If the thread is
 * still alive when the timer fires, errorCode becomes -1 and fire() notifies the listener; either
 * way the timer is cancelled. execute must be called before cancel, since thread is created there.
 */
package com.telriza.nswitch.sdk;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

abstract class ThreadCommand {
	protected int errorCode = 0;
	
    protected Thread thread = null;
	private TimerTask task;
	private Timer timer;

    /**
     * Held weakly, so the caller must keep its own reference to the listener or the notification
     * is dropped.
     */
    protected WeakReference<OnCommandCompletedListener>    onCommandCompletedListener;
	
    public interface OnCommandCompletedListener {
        void onCommandCompleted(final ThreadCommand cmd);
    }
    
    public void setOnCommandResult(OnCommandCompletedListener listener) {
        onCommandCompletedListener = new WeakReference<OnCommandCompletedListener>(listener);
    }
	
	public abstract void handleCommand();
	public int getErrorCode() { return errorCode; }
	
	public void execute(){
		
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				handleCommand();
			}
		});
		
		task = new TimerTask(){

			@Override
			public void run() {
				// Reports a timeout only while the worker is still running; a thread that already
				// ended is left to report for itself.
				if(thread.isAlive()){
					errorCode = -1;
					this.cancel();
					fire();
				}
				// Cancelling the Timer ends its background thread, which would otherwise keep
				// running.
				timer.cancel();
			}
		};
		
		timer = new Timer();
		thread.start();
		timer.schedule(task, 2000);
	}
	
	public void fire(){
        if (onCommandCompletedListener != null) {
            OnCommandCompletedListener listener = onCommandCompletedListener.get();
            if (listener != null) {
            	listener.onCommandCompleted(this);
            }
        }
	}

	public void cancel(){
		thread.interrupt();
	}
	
}
