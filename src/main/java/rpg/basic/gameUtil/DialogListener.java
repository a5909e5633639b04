package rpg.basic.gameUtil;

/**
 * Owner of a message box (HintBubble): told when the message is closed.
 */
public interface DialogListener {
    public void clearMessage();
}
