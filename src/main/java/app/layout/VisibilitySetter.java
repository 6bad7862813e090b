/*
 * A Runnable that applies a stored visibility value to a stored view group when run.
 */
package app.layout;

import android.view.ViewGroup;

public final class VisibilitySetter implements Runnable {
	public final ViewGroup target;
	public final int visibility;

	public VisibilitySetter(ViewGroup target, int visibility) {
		this.target = target;
		this.visibility = visibility;
	}

	@Override
	public final void run() {
		this.target.setVisibility(this.visibility);
	}
}
