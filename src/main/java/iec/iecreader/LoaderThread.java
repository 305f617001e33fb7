/*
 * Runs its target, then, if a Fetcher was set, has it copy parsed entries to the screen.
 */
package iec.iecreader;

public final class LoaderThread extends Thread {
	private Fetcher loader;
	public LoaderThread( Runnable target) {
		super(target);
	}
	
	public final void setLoader(Fetcher l) {
		loader = l;
	}
	
	public final void run() {
		super.run();
		if (loader != null) {
			loader.copyEntries();
		}
	}

}
