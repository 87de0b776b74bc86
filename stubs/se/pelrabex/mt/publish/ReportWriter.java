package se.pelrabex.mt.publish;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * STAND-IN part of the report publisher: lays out a report's content as PDF (PDFBox) or as Word
 * (Apache POI): the profile's report heading, the model's title, its image, then the symbols
 * heading and each symbol's title with its description.
 */
final class ReportWriter {

    private static final PDFont PLAIN = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDFont BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private static final float MARGIN = 56;
    /** The width of the text on an A4 page, in points. */
    private static final float WIDTH = PDRectangle.A4.getWidth() - 2 * MARGIN;

    private ReportWriter() {
    }

    static void writePdf(ReportPublishService.Content content, OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            Pdf pdf = new Pdf(document);
            pdf.text(content.profile.heading("heading.report"), PLAIN, 11, 0);
            pdf.text(content.title, BOLD, 20, 4);
            if (content.png != null) {
                pdf.image(ImageIO.read(new ByteArrayInputStream(content.png)));
            }
            pdf.text(content.profile.heading("heading.symbols"), BOLD, 15, 16);
            for (String[] symbol : content.symbols) {
                pdf.text(symbol[0], BOLD, 12, 10);
                pdf.text(description(content, symbol[1]), PLAIN, 11, 2);
            }
            pdf.stream.close();
            document.save(out);
        }
    }

    static void writeDocx(ReportPublishService.Content content, OutputStream out) throws IOException {
        try (XWPFDocument document = new XWPFDocument()) {
            paragraph(document, content.profile.heading("heading.report"), false, 11);
            paragraph(document, content.title, true, 20);
            if (content.png != null) {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(content.png));
                double scale = Math.min(1, WIDTH / image.getWidth());
                try {
                    document.createParagraph().createRun().addPicture(new ByteArrayInputStream(content.png), XWPFDocument.PICTURE_TYPE_PNG,
                            "model.png", Units.toEMU(image.getWidth() * scale), Units.toEMU(image.getHeight() * scale));
                } catch (InvalidFormatException ex) {
                    throw new IOException(ex);
                }
            }
            paragraph(document, content.profile.heading("heading.symbols"), true, 15);
            for (String[] symbol : content.symbols) {
                paragraph(document, symbol[0], true, 12);
                paragraph(document, description(content, symbol[1]), false, 11);
            }
            document.write(out);
        }
    }

    private static String description(ReportPublishService.Content content, String text) {
        return text.isEmpty() ? content.profile.heading("text.noDescription") : text;
    }

    /** A paragraph per line of the text. */
    private static void paragraph(XWPFDocument document, String text, boolean bold, int size) {
        for (String line : text.split("\n")) {
            XWPFRun run = document.createParagraph().createRun();
            run.setBold(bold);
            run.setFontSize(size);
            run.setText(line);
        }
    }

    /** A4 pages filled from the top; a line or image that does not fit goes on a new page. */
    private static final class Pdf {

        private final PDDocument document;
        private PDPageContentStream stream;
        private float y;

        Pdf(PDDocument document) throws IOException {
            this.document = document;
            newPage();
        }

        private void newPage() throws IOException {
            if (stream != null) {
                stream.close();
            }
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            stream = new PDPageContentStream(document, page);
            y = PDRectangle.A4.getHeight() - MARGIN;
        }

        void text(String text, PDFont font, float size, float spaceBefore) throws IOException {
            y -= spaceBefore;
            for (String paragraph : text.split("\n")) {
                for (String line : wrap(printable(paragraph, font), font, size)) {
                    if (y - size * 1.3f < MARGIN) {
                        newPage();
                    }
                    y -= size * 1.3f;
                    stream.beginText();
                    stream.setFont(font, size);
                    stream.newLineAtOffset(MARGIN, y);
                    stream.showText(line);
                    stream.endText();
                }
            }
        }

        void image(BufferedImage image) throws IOException {
            float scale = Math.min(1, Math.min(WIDTH / image.getWidth(), (PDRectangle.A4.getHeight() - 2 * MARGIN) / image.getHeight()));
            float width = image.getWidth() * scale;
            float height = image.getHeight() * scale;
            if (y - height - 12 < MARGIN) {
                newPage();
            }
            y -= height + 12;
            stream.drawImage(LosslessFactory.createFromImage(document, image), MARGIN, y, width, height);
        }

        /** The words in lines no wider than the page's text. */
        private static List<String> wrap(String text, PDFont font, float size) throws IOException {
            List<String> lines = new ArrayList<>();
            String line = "";
            for (String word : text.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && font.getStringWidth(longer) / 1000 * size > WIDTH) {
                    lines.add(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.add(line);
            return lines;
        }

        /** The standard fonts hold only the Latin-1 letters and a few more; others become "?". */
        private static String printable(String text, PDFont font) {
            StringBuilder result = new StringBuilder();
            text.codePoints().forEach(c -> {
                String ch = new String(Character.toChars(c));
                try {
                    font.encode(ch);
                    result.append(ch);
                } catch (IOException | IllegalArgumentException ex) {
                    result.append('?');
                }
            });
            return result.toString();
        }
    }
}
