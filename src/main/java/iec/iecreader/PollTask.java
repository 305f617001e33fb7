package iec.iecreader;

final class PollTask implements Runnable {
    
    private ReaderScreen screen;

    PollTask(ReaderScreen screen) {
        this.screen = screen;
    }
    
    public final void run() {
        // Clears the online-list flag only when the fetch reports success.
        if (screen.fetchBookList()) {
            ReaderScreen.hasOnlineList = false;
        }
    }
}
