/*
 * Keeps a single next-attempt time in elapsed-realtime ms. A success waits 240 s, a network change
 * 2 s, an attempt 60 s and an auth failure 300 s. Other failures wait 5 s, then double, capped at
 * 160 s.
 */
package am.skynet.sip;

final class RegistrationRetry {
    long next = 0;
    int failures = 0;

    void connected(long now) {
        failures = 0;
        next = now + 240000;
    }

    void networkChanged(long now) {
        next = now + 2000;
    }

    void failed(long now, boolean authentication) {
        failures = Math.min(failures + 1, 6);
        long delay = authentication ? 300000 : Math.min(300000, 5000L << (failures - 1));
        next = now + delay;
    }

    boolean due(long now, boolean network, boolean busy) {
        return network && !busy && now >= next;
    }

    void attempted(long now) {
        next = now + 60000;
    }
}
