package rpg.basic.gameUtil;

/**
 * Owner of a choice dialog (GameDialog): told when the dialog is cancelled, or which value was
 * chosen (an option index, a count or a skill id, depending on the dialog's mode).
 */
public interface ChoiceListener {
    public void onDialogCancel();

    public void onDialogResult(int index);
}
