/*
 * Wraps one call to the owner's saveState with a fixed boolean as a Runnable, so the call can be
 * passed wherever a Runnable is accepted.
 */
package iec.iecreader;

final class FlagTaskRunner implements Runnable {
    private ReaderView owner;
    private final boolean flag;

    FlagTaskRunner(ReaderView owner, boolean state) {
        this.owner = owner;
        this.flag  = state;
    }
    
    public final void run() {
        owner.saveState(flag);
    }
}
