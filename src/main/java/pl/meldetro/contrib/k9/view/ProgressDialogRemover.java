/*
 * Runnable that stops the progress wheel's animation, hides it and removes its layout from the
 * container. When no such layout exists it does nothing, so posting it more than once does no
 * harm.
 */
package pl.meldetro.contrib.k9.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import pl.meldetro.securemail.R;

class ProgressDialogRemover implements Runnable {
	final MessageContentViewBuilder builder;
	final LinearLayout container;
	
	ProgressDialogRemover(MessageContentViewBuilder builder, LinearLayout container) {
		this.builder = builder;
		this.container = container;
	}

	@Override
	public void run() {
		LinearLayout progressWheel = (LinearLayout)container.findViewById(R.id.progress_dialog_layout_root);
		if (progressWheel != null) {
			ProgressBar symbol = (ProgressBar)progressWheel.findViewById(R.id.progress_dialog_layout_wheel);
			if (symbol != null) {
				symbol.clearAnimation();
				symbol.setVisibility(View.GONE);					
			}					
			container.removeView(progressWheel);
		}
	}
}
