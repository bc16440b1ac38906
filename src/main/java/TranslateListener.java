import javax.microedition.lcdui.Alert;

/**
 * Told by a TranslateTask of its errors and of its end.
 */
public interface TranslateListener {
    /**
     * Shows an error alert over the translate form.
     */
    void showAlert(Alert alert);

    /**
     * Called when the task has ended.
     */
    void translationFinished();
}
