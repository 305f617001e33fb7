package iec.iecreader;

/**
 * Same as FlagTaskRunner: runs owner.saveState with the flag fixed at construction.
 */
final class FlagTaskRunnerAlt implements Runnable {
    private ReaderView owner;
    private final boolean flag;

    FlagTaskRunnerAlt(ReaderView owner, boolean state) {
        this.owner = owner;
        this.flag  = state;
    }
    
    public final void run() {
        owner.saveState(flag);
    }
}
