package com.evvador.dstk.utils.concurrent;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Fixed-size worker pool. taskQueue is both the queue and the monitor guarding it and the stopped
 * flag in stop and shutdown.
 */
public class DSFixedThreadPool {
    static final String _RCSID = "$Id $";
    private static final int DEFAULT_THREAD_SIZE = 5;
    
    /**
    * Trace instance
    */
    private static DSTrc trc = 
        DSLogFactory.getTrc("F_CRLEDIT", DSFixedThreadPool.class);

    
    // Request Queue to handle all tasks object
    protected final List taskQueue = new LinkedList();
    /**
     * threadCreated counts workers not yet exited and is guarded by emptyPoolListener;
     * runningWorkers counts tasks being run.
     */
    private int threadCount = 0;
    private int threadCreated = 0;
    private Object emptyPoolListener = new Object();
    /**
     * Starts true: submitted tasks only queue up until start() creates the workers.
     */
    private boolean stopped = true;
    private List workers = null;
    /**
     * A string literal is interned, so every pool in the JVM waits and notifies on this same
     * object.
     */
    private String emptyQueueListener = "Monitor for empty task queue";
    /**
     * Set under emptyQueueListener by a worker that finds the queue empty and no task running.
     */
    private boolean finished = false;
    private int runningWorkers = 0;
    private String name = null;
    
    /**
     * constructor used to create a Thread pool consisting of this 
     * DEFAULT_THREAD_SIZE(5) threads.
     *
     */
    public DSFixedThreadPool() {
        this(DEFAULT_THREAD_SIZE);
    }
    
    /**
     * constructor used to create a Thread pool consisting of this 
     * threadCount threads.
     * @param threadCount number of thread
     */
    public DSFixedThreadPool(int threadCount) {
        this.threadCount = threadCount;
        workers = Collections.synchronizedList
                (new ArrayList(threadCount));
    }
    
    public void submitTask(Runnable task) {
        synchronized(taskQueue) {
        	if (trc.isDebugEnabled())
        		trc.debug("[Root Thread] Adding new Job to queue.");
            taskQueue.add(task);
            // One waiting worker is woken per submitted task.
            taskQueue.notify();
        }
    }

    /** Method to stop all threads.
     *  Stop process is terminated after the current execution is completed.  
     */
    public void stop() {
    	
		if (trc.isCallEnabled())
			trc.call("stop");
    	
        synchronized(taskQueue) {
            // Workers exit at their next queue check even if tasks remain queued; a task already
            // running completes. Clearing workers lets a later start() create threadCount new
            // threads, and a worker no longer in the list exits even if the pool runs again.
            if (!stopped) {
                stopped = true;
                taskQueue.notifyAll();
                workers.clear();
            }
        }
    	
		if (trc.isCallEnabled())
			trc.ret("stop");
    }
    
    public void shutdown() {
    	
		if (trc.isCallEnabled())
			trc.call("shutdown");
        
        synchronized(taskQueue) {
            if (!stopped) {
                stopped = true;
                taskQueue.notifyAll();
            }
        }
        
        // Waits for the last exiting worker's notifyAll; an interrupt ends the wait early, and the
        // count is reset to 0 either way.
        synchronized(emptyPoolListener) {
            if(threadCreated > 0) {
                try {
                	if (trc.isDebugEnabled())
                		trc.debug("[Root Thread] Waiting for all threads to exit");

                	emptyPoolListener.wait();
                } catch(InterruptedException ie) {
                }
            } else {
            	if (trc.isDebugEnabled())
            		trc.debug("[Root Thread] All threads already exited.");
            }
            threadCreated = 0;
        }

    	synchronized(taskQueue) {
            workers.clear();
        }
        
		if (trc.isCallEnabled())
			trc.ret("shutdown");
        
    }

    /**
     * Method to block the calling thread until the submitted tasks are all completed.
     * @throws InterruptedException if the thread is interrupted while waiting to be
     *     notified by the pool threads.
     */
    public void waitUntilFinished() throws InterruptedException {
        // Workers take taskQueue then emptyQueueListener, so the queue is checked and a sleeping
        // worker woken without holding emptyQueueListener; the finished flag keeps a signal sent
        // before this thread waits. Returns only after some worker finds the queue empty with no
        // task running; with no started workers it keeps waiting.
        synchronized(emptyQueueListener) {
            finished = false;
        }
        synchronized(taskQueue) {
            if(taskQueue.isEmpty()) { //there is no task to wait
                taskQueue.notifyAll(); //a sleeping worker wakes and sends the signal
            }
        }
        synchronized(emptyQueueListener) {
            while (!finished) {
                emptyQueueListener.wait();
            }
            
            if (trc.isDebugEnabled())
            	trc.debug("[Root Thread] All task executions completed");
        }
    }
    
    public boolean isEmpty(){
        synchronized(taskQueue) {
            return taskQueue.isEmpty();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public synchronized void start() {

        // Calling start on a running pool does nothing.
        if (!stopped) //pool already started
        	return;

        stopped = false;

        while (workers.size() < threadCount) {
            startNewWorker();
        }
    }

    public void setName(String name) {
    	this.name = name;
    }
    
    private void startNewWorker() {

        DSWorkerThread workerThread = new DSWorkerThread();
        // Names are 1-based: name "crl" gives "crl worker-1"; if setName was never called the
        // prefix is "null".
        String workerName = name + " worker-" + (workers.size()+1);
    	if (trc.isDebugEnabled())
    		trc.debug("Created new Worker Thread, Name = " + workerName);
        workerThread.setName(workerName);
        workers.add(workerThread);
        workerThread.start();
    }

    private synchronized void incrementWorkersCount() {
    	runningWorkers++;
    }
    

    private synchronized void decrementWorkersCount() {
    	runningWorkers--;
    }
    
    class DSWorkerThread extends Thread {
 
    	/**
    	 * Counted at construction, before the thread starts, so shutdown already waits for it.
    	 */
    	protected DSWorkerThread() {
    		synchronized(emptyPoolListener) {
    			threadCreated++;
    		}
    	}
    	
        public void run(){
            Runnable task = null;
        
            while(true) {

            	synchronized(taskQueue) {
        			try {
        			
        				// Re-checked after each wake. Before sleeping, a worker signals
        				// waitUntilFinished when no task is running.
        				while(taskQueue.isEmpty() && !isStopped() && workers.contains(this)) { //do not busywait
        					if (trc.isDebugEnabled())
        						trc.debug("[" + getName() + "]: Task queue is empty, I'm going to sleep...");
        				    
        					synchronized(emptyQueueListener) {
                                synchronized(this) {
                                    if(runningWorkers <= 0) {
                                        finished = true;
                                        emptyQueueListener.notifyAll();
                                    }
                                }
        					}
        					taskQueue.wait();
        				}
        			} catch(InterruptedException ie) {
                    	// The last worker to leave wakes shutdown.
                    	if (trc.isDebugEnabled())
                    		trc.debug("[" + getName() + "]: Sleep interrupted, stopping now!");
                        
                        synchronized(emptyPoolListener) {
                            --threadCreated;
                            if(threadCreated <= 0) {
                                emptyPoolListener.notifyAll();
                             }
                        }
                        
        				return; //throw this thread away
        			}

        			// A stopped pool exits here even with tasks still queued, without running
        			// them.
        			if(isStopped() || !workers.contains(this)){
                    	if (trc.isDebugEnabled())
                    		trc.debug("[" + getName() + "]: Stopping now!");
                    	synchronized(emptyPoolListener) {
                            --threadCreated;
                            if(threadCreated <= 0) {
                                emptyPoolListener.notifyAll();
                            }
                        }
        				return; //throw this thread away
        			}
    				
        			// Removed under the taskQueue lock, so each task goes to exactly one worker. The
        			// running count is raised under the same lock, so no worker finds the queue
        			// empty with the count not yet raised and signals too early.
        			task = (Runnable) taskQueue.remove(0);
        			if (task != null) incrementWorkersCount();
            	}

                if (task != null) {
                	// Lowered in finally, so no empty-queue signal is sent while a task runs. An Error
                	// is caught too, so the worker stays counted and alive.
                	try {
                		if (trc.isDebugEnabled())
                		    trc.debug("[" + getName() + "]: Executing new Task... ");
                		task.run();
                		if (trc.isDebugEnabled())
                		    trc.debug("[" + getName() + "]: Task execution completed!");
                	} catch(Throwable e) {
                		// task failures are logged and the worker goes on
                		if(trc.isErrorEnabled())
                			trc.error("[" + getName() + "]: Execution failed.", e);
            		} finally {
                		decrementWorkersCount();
                    }
                }
            }    
        }
    
    }
    
}
