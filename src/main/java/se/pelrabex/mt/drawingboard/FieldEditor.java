/*
 * Builds a label-and-text-field form from a map of attribute types to values, sorted with the
 * subclass's comparator. On confirm it passes only the values that differ from that map to the
 * subclass's save. load must have run, and its future completed, before the popup is confirmed,
 * because onConfirm walks only the inputs that load created.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * A form of the fields (the attributes that are not descriptions) of one symbol or model, in the
 * order of getComparator(). Read-only, it has no OK button and saves nothing.
 */
public abstract class FieldEditor extends UIPopup {

    /**
     * The original values; onConfirm compares each input against them.
     */
    private final Map<MTAttributeType, String> fields;
    private final boolean editable;
    /**
     * Insertion order is the sorted order, so the map handed to save keeps the comparator's order.
     */
    private final Map<MTAttributeType, JTextField> inputs = new LinkedHashMap<>();

    public FieldEditor(Services services, Map<MTAttributeType, String> fields, boolean editable, String dataObjectUUID) {
        super(services.getShell().getShellFrame(), editable, !editable);
        this.fields = fields;
        this.editable = editable;
        setName("fields:" + dataObjectUUID);
    }

    abstract void save(Map<MTAttributeType, String> content);

    abstract Comparator<MTAttributeType> getComparator();

    /** Builds the form on the event thread; show it when this completes. */
    public CompletableFuture<Void> load() {
        // With SwingUtilities::invokeLater as executor, the task is posted to the event thread,
        // and the future completes once the form has been built there.
        return CompletableFuture.runAsync(() -> {
            JLabel title = new JLabel(LanguageManager.getInstance().getLanguageBundle().getString("DrawingBoard.fields"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            add(title, BorderLayout.NORTH);
            // Labels are right-aligned in the first column, and the second column is a fixed 300
            // pixels filled by the text field.
            JPanel form = new JPanel(new MigLayout("insets 4 0 4 0", "[right][300!, fill]"));
            List<MTAttributeType> types = new ArrayList<>(fields.keySet());
            types.sort(getComparator());
            for (MTAttributeType type : types) {
                JTextField input = new JTextField(fields.get(type));
                // Read-only forms still show every field, just not editable.
                input.setEditable(editable);
                form.add(new JLabel(type.getName()));
                form.add(input, "wrap");
                inputs.put(type, input);
            }
            add(form, BorderLayout.CENTER);
        }, SwingUtilities::invokeLater);
    }

    /** Hands on the fields that changed. */
    @Override
    protected void onConfirm() {
        Map<MTAttributeType, String> changed = new LinkedHashMap<>();
        inputs.forEach((type, input) -> {
            // The text is compared with the original value exactly; whitespace is not trimmed.
            if (!input.getText().equals(fields.get(type))) {
                changed.put(type, input.getText());
            }
        });
        // save is not called when nothing changed.
        if (!changed.isEmpty()) {
            save(changed);
        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
