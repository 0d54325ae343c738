/*
 * Implements MessageRetrievalListener with empty callbacks, so load and progress reports from a
 * folder query are received and ignored; EmailWidgetFactory passes one to its unread-first query.
 */
package pl.meldetro.securemail.widget;

import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.IMessage;

class WidgetMessageListener implements MessageRetrievalListener {
    @Override
    public void onMessageLoaded(IMessage message, int current, int max) {

    }

    @Override
    public void onCount(int maxProgress) {

    }

    @Override
    public void onFolderProgress(String folderName, int progress, int todo) {

    }
}
