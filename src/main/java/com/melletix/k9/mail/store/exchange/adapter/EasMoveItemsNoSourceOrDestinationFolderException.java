package com.melletix.k9.mail.store.exchange.adapter;

/**
 * MoveItems found no source item or folder, or no destination folder (status 1, 2 or 5).
 */
public class EasMoveItemsNoSourceOrDestinationFolderException extends Parser.EasParserException {
    public EasMoveItemsNoSourceOrDestinationFolderException() {
        super("MoveItems: no source or destination folder");
    }
}
