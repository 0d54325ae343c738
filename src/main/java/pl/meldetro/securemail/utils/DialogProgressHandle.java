package pl.meldetro.securemail.utils;

/**
 * Lets work that outlives the builder call update the progress part of a built dialog.
 */
public interface DialogProgressHandle {

    void setProgress(int progress);

    void setProgressMessage(String message);
}
