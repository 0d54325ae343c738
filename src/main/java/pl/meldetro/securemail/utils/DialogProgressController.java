/*
 * Forwards progress values and messages to a DialogBuilder, which clamps values to 0..100 and
 * hides empty messages.
 */
package pl.meldetro.securemail.utils;

public class DialogProgressController implements DialogProgressHandle {

    final DialogBuilder builder;

    public DialogProgressController(DialogBuilder builder) {
        this.builder = builder;
    }

    public void setProgress(int progress) {
        builder.setProgress(progress);
    }

    public void setProgressMessage(String message) {
        builder.setProgressMessage(message);
    }

}
