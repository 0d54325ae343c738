package pl.meldetro.smimelib.crypto.keystore;

/**
 * What is wrong with an entry: the view it belongs to and the text that says so.
 */
public class ValidationError {
    private final int fieldId;
    private final int messageId;

    public ValidationError(int fieldId, int messageId) {
        this.fieldId = fieldId;
        this.messageId = messageId;
    }

    public int getFieldId() {
        return fieldId;
    }

    public int getMessageId() {
        return messageId;
    }
}
