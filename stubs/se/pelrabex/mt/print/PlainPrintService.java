package se.pelrabex.mt.print;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.JComponent;

import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.ui.Page;

/**
 * STAND-IN for the print plug-in: prints the page's component, scaled to fit one sheet, through the
 * JDK's printing. With a file it prints into that file (the JDK writes PostScript) and then runs
 * the callback; for print only it shows the printer dialog first.
 */
public class PlainPrintService implements PrintService {

    @Override
    public void showPrintDialog(Frame owner, Page<?> page, Path file, boolean printOnly, Runnable onFile) {
        JComponent component = page.getComponent();
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable((graphics, format, index) -> {
            if (index > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g = (Graphics2D) graphics;
            g.translate(format.getImageableX(), format.getImageableY());
            double scale = Math.min(1, Math.min(format.getImageableWidth() / component.getWidth(),
                    format.getImageableHeight() / component.getHeight()));
            g.scale(scale, scale);
            component.printAll(g);
            return Printable.PAGE_EXISTS;
        });
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        try {
            if (printOnly || file == null) {
                if (job.printDialog(attributes)) {
                    job.print(attributes);
                }
            } else {
                attributes.add(new Destination(file.toUri()));
                job.print(attributes);
                onFile.run();
            }
        } catch (PrinterException ex) {
            Logger.getLogger(PlainPrintService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
