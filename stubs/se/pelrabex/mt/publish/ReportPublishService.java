package se.pelrabex.mt.publish;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * STAND-IN for the report publisher plug-in. A report profile (.publishx) is, in its plainest
 * form, a properties file: "profile.type" and the report's headings. Publishing writes one report
 * per model of the "content" list into a fresh folder, as PDF when "content-type" is
 * application/pdf and as Word (DOCX) otherwise: the model's title, its image (from the PNG image
 * exporter service) and its symbols with their descriptions, in the "language" given. The folder
 * is then handed to the upload profile.
 */
public class ReportPublishService implements PublishService {

    public static final String PROFILE_TYPE = "2conciliate_report_profile";

    /** The headings of a report, as a profile file names them. */
    public static class ReportProfile implements PublishProfile {

        private final Properties headings;

        ReportProfile(Properties headings) {
            this.headings = headings;
        }

        String heading(String key) {
            return headings.getProperty(key, "");
        }
    }

    /** What one report shows: its headings, the model's title and image, and its symbols' titles and descriptions. */
    static class Content {
        ReportProfile profile;
        String title;
        byte[] png;
        List<String[]> symbols = new ArrayList<>();
    }

    @Override
    public String getProfileType() {
        return PROFILE_TYPE;
    }

    @Override
    public PublishProfile importProfile(File file) throws PublishException {
        Properties headings = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            headings.load(in);
        } catch (IOException | IllegalArgumentException ex) {
            throw new PublishException("Unreadable report profile " + file, ex);
        }
        if (!PROFILE_TYPE.equals(headings.getProperty("profile.type"))) {
            throw new PublishException("Not a report profile: " + file);
        }
        return new ReportProfile(headings);
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile upload, ProgressCallback progress,
            Map<String, Object> properties, boolean interactive, Map<String, Object> extra) throws PublishException {
        if (!(profile instanceof ReportProfile)) {
            throw new PublishException("Not a report profile: " + profile);
        }
        MTLanguage language = (MTLanguage) properties.get("language");
        boolean pdf = "application/pdf".equals(properties.get("content-type"));
        List<?> models = (List<?>) properties.get("content");
        MTStore store = ExtensionFramework.getStore();
        Path folder = null;
        try {
            folder = Files.createTempDirectory("report");
            progress.startProgress(models.size());
            int step = 0;
            for (Object id : models) {
                MTModel found = store.getModelStore().findModel((Long) id);
                if (found == null) {
                    throw new PublishException("No model " + id);
                }
                Content content = content((ReportProfile) profile, found.load(), language, store);
                progress.startStep(step++, content.title, false);
                Path file = folder.resolve(StringUtil.stripFileNameOfInvalidCharacters(content.title) + (pdf ? ".pdf" : ".docx"));
                try (OutputStream out = Files.newOutputStream(file)) {
                    if (pdf) {
                        ReportWriter.writePdf(content, out);
                    } else {
                        ReportWriter.writeDocx(content, out);
                    }
                }
            }
            upload.upload(folder.toFile(), (path, name) -> true, progress);
            progress.finished();
        } catch (IOException | UploadException ex) {
            progress.exception(ex);
            throw new PublishException("Publishing failed", ex);
        } finally {
            if (folder != null) {
                try {
                    FileUtil.deltree(folder.toFile());
                } catch (IOException ex) {
                    progress.logWarning("Could not remove " + folder);
                }
            }
        }
    }

    private static Content content(ReportProfile profile, MTCompleteModel model, MTLanguage language, MTStore store) throws IOException {
        Content content = new Content();
        content.profile = profile;
        content.title = model.getTitle(language);
        content.png = image(model, language);
        Set<MTCompleteSymbol> symbols = new LinkedHashSet<>();
        for (MTCompleteVertex vertex : model.getVertices()) {
            symbols.add(vertex.getSymbol());
        }
        for (MTCompleteSymbol symbol : symbols) {
            StringBuilder description = new StringBuilder();
            for (MTAttributeType type : store.getCurrentRepository().findAttributeTypes(symbol.getType())) {
                if (type.getInputType().equals("rich-text-editor")) {
                    description.append(plainText(symbol.getAttribute(type).getData(language))).append('\n');
                }
            }
            content.symbols.add(new String[] {symbol.getTitle(language), description.toString().trim()});
        }
        return content;
    }

    /** The model drawn by the first PNG exporter, from the origin to its far edge; null when it is empty or none is registered. */
    private static byte[] image(MTCompleteModel model, MTLanguage language) throws IOException {
        Rectangle bounds = model.getBounds();
        if (bounds.isEmpty()) {
            return null;
        }
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class)) {
            if ("image/png".equals(exporter.getMimeType())) {
                Properties props = new Properties();
                props.setProperty("width", new Length(bounds.getMaxX(), Unit.PX).toCanonicalString());
                props.setProperty("height", new Length(bounds.getMaxY(), Unit.PX).toCanonicalString());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                exporter.write(model, language, out, props);
                return out.toByteArray();
            }
        }
        return null;
    }

    /** Descriptions are HTML: their text, a line per paragraph. */
    private static String plainText(String html) throws IOException {
        HTMLEditorKit kit = new HTMLEditorKit();
        Document document = kit.createDefaultDocument();
        try {
            kit.read(new StringReader(html), document, 0);
            return document.getText(0, document.getLength()).trim();
        } catch (BadLocationException ex) {
            throw new IOException(ex);
        }
    }
}
