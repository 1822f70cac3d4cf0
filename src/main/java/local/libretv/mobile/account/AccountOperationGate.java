/*
 * Admits one account operation at a time: begin hands out a Ticket only while the gate is open and
 * no other ticket is active, the worker polls requireActive, and finish releases the slot. cancel
 * and close only set the ticket's flag, so the worker stops at its next check, and finish ignores
 * any ticket that is no longer the active one.
 */
package local.libretv.mobile.account;

/** Serializes account boundary operations without retaining Android Context or Activity state. */
public final class AccountOperationGate {
    public static final class Ticket {
        private final String id;
        /**
         * Volatile because requireActive reads it outside the gate's lock.
         */
        private volatile boolean cancelled;

        private Ticket(String id) { this.id = id; }

        public void requireActive() throws InterruptedException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Account operation cancelled");
            }
        }
    }

    private Ticket active;
    private boolean closed;

    public synchronized Ticket begin(String id) {
        if (closed || active != null) return null;
        active = new Ticket(id);
        return active;
    }

    public synchronized void cancel(String id) {
        if (active != null && active.id.equals(id)) active.cancelled = true;
    }

    public synchronized void finish(Ticket ticket) { if (active == ticket) active = null; }
    public synchronized boolean busy() { return active != null; }

    public synchronized void close() {
        closed = true;
        if (active != null) active.cancelled = true;
    }
}
