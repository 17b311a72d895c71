package com.evrerix.util;

import java.util.Date;
import java.util.Iterator;
import java.util.PriorityQueue;

import org.apache.log4j.Logger;

/**
 * A singleton class that allows setting alarms at specific times. A single
 * thread watches all alarms and sends the specified notifications to objects
 * or threads.
 */
public class Alarm extends Thread {
    /**
     * Logger is named from this class, so Alarm output can be filtered on its own.
     */
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    /**
     * The single instance is created and started in the static block, so the watching thread runs
     * from the first use of the class.
     */
    private static final Alarm theAlarm;

    static {
        // Create the instance and start its thread as a daemon thread
        theAlarm = new Alarm();
        // Daemon, so a pending alarm never keeps the JVM from exiting. This must be set before
        // start(), or it throws IllegalThreadStateException.
        theAlarm.setDaemon(true);
        theAlarm.start();
    }

    // Use a priority queue to get the most immediate set points in the front
    private PriorityQueue<SetPoint> setPoints = new PriorityQueue<SetPoint>();

    /**
     * A representation of an alarm would-be. Sorts on date/time.
     */
    private static class SetPoint implements Comparable<SetPoint> {
        public Date time;
        public Object obj;
        public AlarmType type;

        public SetPoint(Date time, Object obj, AlarmType type) {
            this.time = time;
            this.obj  = obj;
            this.type = type;
        }

        /**
         * Ordering uses only the time, so set points for the same millisecond leave the queue in
         * no set order.
         */
        @Override public int compareTo(SetPoint o) {
            return time.compareTo(o.time);
        }
    }

    /**
     * Enumeration of types of things that can be done when an alarm is
     * triggered.
     */
    private enum AlarmType {
        ThreadInterrupt,
        ObjectNotify
    }

    /**
     * Set an alarm to interrupt the current thread.
     *
     * @param time The time at which to interrupt the thread.
     */
    public static void setAlarm(Date time) {
        // The calling thread is the target. When the alarm fires, that thread is interrupted, so a
        // sleep, wait or join it is in throws InterruptedException.
        theAlarm.addSetPoint(time, Thread.currentThread(), AlarmType.ThreadInterrupt);
    }

    /**
     * Set an alarm to notify the given object.
     *
     * @param time The time at which to notify.
     * @param obj The object to notify.
     */
    public static void setAlarm(Date time, Object obj) {
        // Fires with a single notify() on obj, which wakes at most one thread waiting on it.
        theAlarm.addSetPoint(time, obj, AlarmType.ObjectNotify);
    }

    /**
     * Clear all alarms associated with the current thread (i.e., if the thread
     * has multiple alarms set, they will all be cleared).
     */
    public static void clearAlarms() {
        theAlarm.clearSetPoints(null, Thread.currentThread(), AlarmType.ThreadInterrupt);
    }

    /**
     * Clear all alarms associated with an object.
     *
     * @param obj The object to clear all alarms for.
     */
    public static void clearAlarms(Object obj) {
        theAlarm.clearSetPoints(null, obj, AlarmType.ObjectNotify);
    }

    /**
     * Clear the alarm that is scheduled for the given time. If there are other
     * alarms scheduled for other times, they are not cleared.
     *
     * @param time The time whose alarm should be cleared.
     */
    public static void clearAlarm(Date time) {
        // Matches by Date.equals, so the time must be the same millisecond value that was passed
        // to setAlarm.
        theAlarm.clearSetPoints(time, Thread.currentThread(), AlarmType.ThreadInterrupt);
    }

    /**
     * Clear this object's alarm scheduled for the given time (if any). If there
     * are none scheduled for that time, or none scheduled for the object, then
     * no alarms are cleared.
     *
     * @param time The time whose alarm should be cleared.
     * @param obj The object whose alarm should be cleared.
     */
    public static void clearAlarm(Date time, Object obj) {
        theAlarm.clearSetPoints(time, obj, AlarmType.ObjectNotify);
    }

    private Alarm() {
        super("Alarm Clock Thread");
    }

    @Override public void run() {
        while(true) {
            // A due object notify is sent after the queue lock is released
            Object toNotify = null;

            // Each pass, including the interrupt, runs holding the queue lock. Callers
            // of setAlarm and clearAlarm block until the pass ends.
            synchronized(setPoints) {
                SetPoint head = setPoints.peek();

                if(head != null) {
                    // Is it time to do the work yet?
                    if(head.time.getTime() <= System.currentTimeMillis()) {
                        // Remove it from the queue and do its work
                        setPoints.remove();

                        switch(head.type) {
                            case ObjectNotify:
                                // Sent below, once the queue lock is released
                                toNotify = head.obj;

                                break;

                            case ThreadInterrupt:
                                // The object should really be a thread
                                if(head.obj instanceof Thread) {
                                    Thread thr = (Thread)head.obj;
                                    // Clearing from here re-enters the queue lock this thread
                                    // already holds, which Java monitors allow.
                                    if(thr.isAlive()) {
                                        thr.interrupt();
                                    }
                                    else {
                                        // Do not allow dead threads to clutter the queue
                                        clearSetPoints(null, head.obj, head.type);
                                    }
                                }
                                else {
                                    // Do not allow non-threads in the thread interrupt queue
                                    clearSetPoints(null, head.obj, head.type);
                                }

                                break;

                            default:
                                throw new RuntimeException("Unknown alarm type: " + head.type.name());
                        }
                    }
                    else {
                        // Not time for the work yet, we'll have to wait
                        try {
                            // The clock is read again because the due time may have passed since
                            // the check above. wait(0) would wait forever. E.g. due at 1000, now
                            // 1000: the difference is 0, the wait is skipped, and the loop fires
                            // the alarm.
                            if(head.time.getTime() - System.currentTimeMillis() > 0) {
                                setPoints.wait(head.time.getTime() - System.currentTimeMillis());
                            }
                        }
                        catch(InterruptedException ie) {
                            // The loop re-reads the head, so an interrupt only cuts a wait short.
                            logger.warn("Alarm clock thread ignoring an interrupt", ie);
                        }
                    }
                }
                else {
                    // The queue is empty, wait until a notification that one isn't
                    try {
                        // Woken by the notify in addSetPoint or clearSetPoints. Every wakeup
                        // re-checks the head.
                        setPoints.wait();
                    }
                    catch(InterruptedException ie) {
                        logger.warn("Alarm clock thread ignoring an interrupt", ie);
                    }
                }
            }

            if(toNotify != null) {
                // notify() needs obj's monitor held, or it throws
                // IllegalMonitorStateException.
                synchronized(toNotify) {
                    toNotify.notify();
                }
            }
        }
    }

    /**
     * Add a set point to the queue.
     *
     * @param time The time to notify the given object.
     * @param obj The object to notify.
     */
    void addSetPoint(Date time, Object obj, AlarmType type) {
        synchronized(setPoints) {
            // Enqueue the new set point
            setPoints.add(new SetPoint(time, obj, type));

            /* Notify, in case the new set point is at the front of the queue.
             * We may have gone to sleep with the head being set for half a
             * year, and then a new set point for three seconds from now
             * should cause us to wake up and reset.
             */
            setPoints.notify();
        }
    }

    /**
     * Clear a set point from the queue. Clears all matching set points. If
     * any were removed, the main thread is woken up so that it uses the
     * new head.
     *
     * If <code>time</code> is <code>null</code>, then all matching set points
     * are removed, regardless of their scheduled time.
     *
     * @param time The time of the set point to clear.
     * @param obj The object associated with the set point.
     */
    void clearSetPoints(Date time, Object obj, AlarmType type) {
        synchronized(setPoints) {
            // This flag is set when any set point is removed, head or not. An early wakeup only
            // makes the thread recompute its wait.
            boolean clearedAny = false;

            Iterator<SetPoint> i = setPoints.iterator();
            while(i.hasNext()) {
                // A null time matches any time. Objects match by equals, so distinct but equal
                // objects share alarms.
                SetPoint sp = i.next();

                // Only set points with the same time (if given), object and type should be removed
                if(!(
                        (time != null && !sp.time.equals(time))
                        || !sp.obj.equals(obj)
                        || sp.type != type)) {
                    // Removing through the iterator allows deleting during iteration without
                    // ConcurrentModificationException.
                    i.remove();
                    clearedAny = true;
                }
            }

            if(clearedAny) {
                // Wake the main thread so it uses the new head, or goes to sleep
                setPoints.notify();
            }
        }
    }
}
