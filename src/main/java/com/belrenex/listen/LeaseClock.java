package com.belrenex.listen;

/** The local view of a server lease, which runs from the time its grant request was sent. */
final class LeaseClock {
    /** A renewal is sent at most this long before the end, time enough for its reply to return. */
    private static final long RENEW_BEFORE_MS = 15000;
    private long endsAt;
    private long grantedMillis;
    private boolean active;

    void accept(long requestedAt, long grantedMillis) {
        this.grantedMillis = grantedMillis;
        endsAt = requestedAt + grantedMillis;
        active = true;
    }

    boolean valid(long now) { return active && now < endsAt; }

    /** Short leases are renewed halfway through, so a renewal never starts at the very end. */
    boolean renewSoon(long now) {
        return valid(now) && endsAt - now <= Math.min(RENEW_BEFORE_MS, grantedMillis / 2);
    }

    void clear() { active = false; }
}
