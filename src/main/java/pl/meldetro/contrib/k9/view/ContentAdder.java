/*
 * Runnable that, once posted to a thread such as the UI thread, asks the builder to add its
 * content to the given container.
 */
package pl.meldetro.contrib.k9.view;

import android.widget.LinearLayout;

class ContentAdder implements Runnable {
	final MessageContentViewBuilder builder;
	final LinearLayout container;
	
	ContentAdder(MessageContentViewBuilder builder, LinearLayout container) {
		this.builder = builder;
		this.container = container;
	}

	@Override
	public void run() {
		builder.addContent(container);
	}
}
