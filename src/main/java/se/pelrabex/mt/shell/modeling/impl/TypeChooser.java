package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Chooses one of the types a symbol or relation may change to; OK or a double click hands on the
 * chosen one.
 */
public class TypeChooser<T> extends UIPopup {

    private final JList<T> list;
    private final Consumer<T> onConfirm;

    @SuppressWarnings("unchecked")
    public TypeChooser(Window owner, List<T> types, T current, Function<T, String> name, Function<T, Icon> icon,
            Consumer<T> onConfirm) {
        super(owner, true, true);
        this.onConfirm = onConfirm;
        list = new JList<>((T[]) types.toArray());
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(name.apply((T) value));
                label.setIcon(icon.apply((T) value));
            }
        });
        list.setSelectedValue(current, true);
        list.setVisibleRowCount(Math.min(types.size(), 12));
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    close(true);
                }
            }
        });
        add(new JScrollPane(list));
    }

    @Override
    protected boolean isInputValid() {
        return list.getSelectedValue() != null;
    }

    @Override
    protected void onConfirm() {
        onConfirm.accept(list.getSelectedValue());
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
