package rpg.basic.gameUtil;

import rpg.extend.game.GameController;

/**
 * Base of the game's dialogs. It keeps the owner a dialog answers to: a message box closes to a
 * DialogListener, a choice dialog reports a choice or a cancel to a ChoiceListener.
 */
public abstract class BaseDialog {
    private DialogListener listener;
    private ChoiceListener choiceListener;

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setListener(ChoiceListener listener) {
        this.choiceListener = listener;
    }

    /**
     * Drops the pending key, so the press that opened the dialog, or one already read, acts only
     * once.
     */
    public void clearInput() {
        GameController.clearInput();
    }

    /**
     * The message is done: its owner drops it.
     */
    public void close() {
        if (listener != null) {
            listener.clearMessage();
        }
    }

    /**
     * Reports the chosen value to the owner.
     */
    public void reportChoice(int value) {
        choiceListener.onDialogResult(value);
    }

    /**
     * Reports a cancel to the owner.
     */
    public void dismiss() {
        choiceListener.onDialogCancel();
    }
}
