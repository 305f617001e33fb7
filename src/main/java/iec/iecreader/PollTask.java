package iec.iecreader;

final class PollTask implements Runnable {
    
    private ReaderScreen game;

    PollTask(ReaderScreen game) {
        this.game = game;
    }
    
    public final void run() {
        // Clears the online-list flag only when the fetch reports success.
        if (game.fetchBookList()) {
            ReaderScreen.hasOnlineList = false;
        }
    }
}
