package com.belrenex.listen;

/** The local view of a server lease, which runs from the time its grant request was sent. */
final class LeaseClock {
    /** A renewal is sent at most this long before the end, time enough for its reply to return. */
    private static final long RENEW_BEFORE_MS = 15000;
    private long endsAt;
    private long renewAt;
    private boolean active;

    /** Short leases are renewed halfway through, so a renewal never starts at the very end. */
    void accept(long requestedAt, long grantedMillis) {
        endsAt = requestedAt + grantedMillis;
        renewAt = endsAt - Math.min(RENEW_BEFORE_MS, grantedMillis / 2);
        active = true;
    }

    boolean valid(long now) { return active && now < endsAt; }

    boolean renewSoon(long now) { return valid(now) && now >= renewAt; }

    void clear() { active = false; }
}
