/*
 * An immutable pair of one description's text and its translated flag. DescriptionEditor.onConfirm
 * builds one for each changed type and passes them to save.
 */
package se.pelrabex.mt.drawingboard;

/**
 * One edited description: its rich text (HTML, "" when empty) in the content language, and
 * whether that text is marked as translated.
 */
public class DescriptionModel {

    private final String text;
    private final boolean translated;

    public DescriptionModel(String text, boolean translated) {
        this.text = text;
        this.translated = translated;
    }

    public String getText() {
        return text;
    }

    public boolean isTranslated() {
        return translated;
    }
}
