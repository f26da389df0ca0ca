/*
 * Stores the params given to execute, then posts itself to the shared queue, whose thread calls
 * run, which hands the params to the subclass.
 */
package jp.talveren.android.pf.greeapp1753.widget;

public abstract class MarketWidgetRequest<Param> implements Runnable {
	
	private Param[] mParams;
	
	@Override
	public void run() {
		run(mParams);
	}
	
	public void execute(Param... params) {
		mParams = params;
		MarketWidgetRequestQueue queue = MarketWidgetRequestQueue.getInstance();
		queue.post(this);
	}

	protected abstract void run(Param... params);
}
