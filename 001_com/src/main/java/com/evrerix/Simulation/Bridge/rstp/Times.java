package com.evrerix.Simulation.Bridge.rstp;

/**
 * The timer values carried with a priority vector, in seconds.
 */
public class Times {
    protected short messageAge;
    protected short maxAge;
    protected short forwardDelay;
    protected short helloTime;

    public Times(int messageAge, int maxAge, int forwardDelay, int helloTime) {
        this.messageAge = (short)messageAge;
        this.maxAge = (short)maxAge;
        this.forwardDelay = (short)forwardDelay;
        this.helloTime = (short)helloTime;
    }

    /**
     * Set these times to those of another.
     */
    public void copy(Times t) {
        messageAge = t.messageAge;
        maxAge = t.maxAge;
        forwardDelay = t.forwardDelay;
        helloTime = t.helloTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Times)) return false;
        Times t = (Times)obj;
        return (messageAge == t.messageAge) && (maxAge == t.maxAge) &&
               (forwardDelay == t.forwardDelay) && (helloTime == t.helloTime);
    }

    @Override
    public int hashCode() {
        return (messageAge << 24) ^ (maxAge << 16) ^ (forwardDelay << 8) ^ helloTime;
    }
}
