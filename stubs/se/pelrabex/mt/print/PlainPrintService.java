package se.pelrabex.mt.print;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.ui.Page;

/**
 * STAND-IN for the print plug-in. Given a file, it writes the page's component, as it shows on
 * screen and scaled to fit, on one A4 page of a PDF (PDFBox), and then runs the callback. For
 * print only it prints the component through the JDK's printer dialog.
 */
public class PlainPrintService implements PrintService {

    private static final Logger LOG = Logger.getLogger(PlainPrintService.class.getName());

    @Override
    public void showPrintDialog(Frame owner, Page<?> page, Path file, boolean printOnly, Runnable onFile) {
        JComponent component = page.getComponent();
        if (printOnly || file == null) {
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
            try {
                if (job.printDialog()) {
                    job.print();
                }
            } catch (PrinterException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            return;
        }
        try (PDDocument document = new PDDocument()) {
            BufferedImage image = paint(component);
            PDRectangle size = image.getWidth() > image.getHeight()
                    ? new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()) : PDRectangle.A4;
            PDPage pdfPage = new PDPage(size);
            document.addPage(pdfPage);
            // The component is painted at twice its size, so half a pixel is one point at scale 1.
            float margin = 36;
            float scale = Math.min(0.5f, Math.min((size.getWidth() - 2 * margin) / image.getWidth(),
                    (size.getHeight() - 2 * margin) / image.getHeight()));
            float width = image.getWidth() * scale;
            float height = image.getHeight() * scale;
            try (PDPageContentStream stream = new PDPageContentStream(document, pdfPage)) {
                stream.drawImage(LosslessFactory.createFromImage(document, image), margin, size.getHeight() - margin - height, width, height);
            }
            document.save(file.toFile());
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Could not print to " + file, ex);
            return;
        }
        onFile.run();
    }

    /** The component painted on the event thread, at twice its size. */
    private static BufferedImage paint(JComponent component) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, component.getWidth() * 2), Math.max(1, component.getHeight() * 2),
                BufferedImage.TYPE_INT_RGB);
        Runnable painting = () -> {
            Graphics2D g = image.createGraphics();
            g.scale(2, 2);
            component.printAll(g);
            g.dispose();
        };
        if (SwingUtilities.isEventDispatchThread()) {
            painting.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(painting);
            } catch (InterruptedException | InvocationTargetException ex) {
                throw new IOException(ex);
            }
        }
        return image;
    }
}
