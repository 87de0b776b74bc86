/*
 * Turns a model into a shareable file (a PNG image, an exported model file, a printed PDF, or a
 * Word or PDF report) and then either copies it to a given target or hands it to a mail client.
 * Each file is first written under a fresh temporary directory and marked for deletion at JVM
 * exit. Reports go through a publish service with a profile taken from the server or from a
 * bundled resource, and the nested ReportUploadProfile copies the publish output to the chosen
 * path. On Windows, sharing tries to launch the mail client whose path is read from the registry;
 * otherwise, or when that fails, a save dialog is offered on the Swing thread.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.Application;
import galvovan.language.LanguageManager;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UISwingUtils;

public class FileSharer
{

    private static final Logger LOG = Logger.getLogger(FileSharer.class.getName());
    /**
     * The bundle is read once at construction, so every dialog and mail text uses the language
     * active when this object was made.
     */
    private final ResourceBundle langBundle = LanguageManager.getInstance().getLanguageBundle();
    private final Frame parent;

    public FileSharer(Frame parent)
    {
        this.parent = parent;
    }

    public void shareImage(MTCompleteModel model) throws IOException
    {
        saveImage(model, null);
    }

    /**
     * A null target means share by mail, any other target means copy there; when no PNG exporter
     * exists the method returns without sharing or saving anything.
     */
    public void saveImage(MTCompleteModel model, Path target) throws IOException
    {
        Path path = createImage(model);
        if (path == null)
        {
            return;
        }

        if (target == null)
        {
            share(path);
        }
        else
        {
            save(path, target);
        }
    }

    /**
     * The consumer writes the export into the temp path, then a PNG of the model is made and both
     * are passed to share as attachments.
     */
    public void shareExportFile(MTCompleteModel model, Consumer<File> fileExporter) throws IOException
    {
        Path path = createTempFile(model.getTitle(), ".bmt");
        fileExporter.accept(path.toFile());
        Path imagePath = createImage(model);
        share(path, imagePath);
    }

    public void sharePrinted(Frame frame, Page page, PrintService service) throws IOException
    {
        LOG.info("Share printed");
        // The cast requires the page content to be an MTCompleteModel, otherwise it throws
        // ClassCastException; share(path) is passed as the print dialog's callback, so the PDF is
        // shared only when the print service invokes it.
        Path path = createTempFile(((MTCompleteModel)page.getContent()).getTitle(), ".pdf");
        service.showPrintDialog(frame, page, path, false, () -> share(path));
    }

    public void shareWordReport(MTCompleteModel model, Services services) throws IOException
    {
        LOG.info("Share word report by mail");
        shareReport(model, services, "application/docx", null);
    }

    public void saveWordReport(MTCompleteModel model, Services services, Path target) throws IOException
    {
        LOG.info("Share word report by file");
        shareReport(model, services, "application/docx", target);
    }

    public void sharePDFReport(MTCompleteModel model, Services services) throws IOException
    {
        LOG.info("Share pdf report by mail");
        shareReport(model, services, "application/pdf", null);
    }

    public void savePDFReport(MTCompleteModel model, Services services, Path target) throws IOException
    {
        LOG.info("Share pdf report by file");
        shareReport(model, services, "application/pdf", target);
    }

    /**
     * Resolves the server's default report template and a publish service with the matching
     * profile type, then delegates with the store's current language.
     */
    private void shareReport(MTCompleteModel model, Services services, String contentType, Path target) throws IOException
    {
        MTPublishTemplate reportTemplate = services.getStore().getServer().getDefaultPublishTemplate("2conciliate_report_profile");

        // With several matching services findAny may pick any one; with none, a RuntimeException
        // is thrown rather than an IOException.
        PublishService service = services.getPublishServices().stream().
            filter(s -> "2conciliate_report_profile".equals(s.getProfileType())).findAny().
            orElseThrow(() -> new RuntimeException("No publish service found"));

        shareReport(model, services.getStore().getCurrentLanguage(), service, reportTemplate, contentType, target);
    }

    private void shareReport(MTCompleteModel model, MTLanguage language, PublishService service, MTPublishTemplate reportTemplate, String contentType, Path target) throws IOException
    {
        try
        {
            InputStream profileStream;
            // A server template wins; without one, the bundled profile for the UI language is
            // loaded, for example ISO name sv gives /default-profile_sv.publishx.
            if (reportTemplate != null)
            {
                profileStream = new ByteArrayInputStream(reportTemplate.getPublishTemplateData());
            }
            else
            {
                profileStream = getClass().getResourceAsStream(String.format("/default-profile_%s.publishx", LanguageManager.getInstance().getCurrentLanguage().getISOName()));
            }

            // importProfile takes a File, so the profile is copied to disk first. REPLACE_EXISTING
            // is needed because createTempFile has already created the empty file, and a plain
            // copy onto it would fail. Like the other temp files, it is deleted when the JVM exits.
            Path profileZip = Files.createTempFile("report", ".publishx");
            profileZip.toFile().deleteOnExit();
            try (InputStream in = profileStream)
            {
                Files.copy(in, profileZip, StandardCopyOption.REPLACE_EXISTING);
            }
            PublishProfile profile = service.importProfile(profileZip.toFile());

            // Any content type other than application/pdf gets the .docx suffix.
            String suffix = "application/pdf".equals(contentType) ? ".pdf" : ".docx";
            Path path = createTempFile(model.getTitle(), suffix);
            Map<String, Object> props = new HashMap<>();
            // The report covers exactly one model, passed as a single-element list of its ID.
            props.put("content", Arrays.asList(model.getID()));
            props.put("content-type", contentType);
            props.put("language", language);
            // ReportUploadProfile carries the target path, so the publish output lands at path;
            // the progress callback only logs exceptions.
            service.publish(profile, new ReportUploadProfile(path), new ReportProgressCallback(), props, false, new HashMap<>());

            if (target == null)
            {
                LOG.info("Sharing report");
                share(path);
            }
            else
            {
                LOG.info("Saving report");
                save(path, target);
            }
        }
        catch (PublishException ex)
        {
            // The caller is told that nothing was shared or saved.
            throw new IOException("Failed to share report", ex);
        }
    }

    /**
     * Uses the first registered exporter whose MIME type is image/png and returns the written
     * file; with no such exporter it returns null.
     */
    private Path createImage(MTCompleteModel model) throws IOException
    {
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class))
        {
            if ("image/png".equals(exporter.getMimeType()))
            {
                Path path = createTempFile(model.getTitle(), ".png");

                Rectangle bounds = model.getBounds();
                Properties props = new Properties();
                // Width and height run from the origin to the far edge of the bounds, for example
                // x 20 and width 300 give 320 px, so content offset from the origin is not cut
                // off.
                props.setProperty("width", new Length(bounds.getX() + bounds.getWidth(), Unit.PX).toCanonicalString());
                props.setProperty("height", new Length(bounds.getY() + bounds.getHeight(), Unit.PX).toCanonicalString());
                props.setProperty("use.shadows", "false");

                // Temporary directory for fill/clip images, removed after export
                Path fillImgDir = Files.createTempDirectory("ModelImageExporter");
                props.setProperty("fillImgDirectory", fillImgDir.toString());

                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path.toFile())))
                {
                    exporter.write(model, ExtensionFramework.getStore().getCurrentLanguage(), out, props);
                }
                finally
                {
                    // The fill image directory is removed whether the export succeeds or throws.
                    FileUtil.deltree(fillImgDir.toFile());
                }

                return path;
            }
        }
        return null;
    }

    private Path createTempFile(String title, String suffix) throws IOException
    {
        // A new temporary directory per call lets equal titles give distinct paths; only the
        // directory is created here, not the file.
        Path dir = Files.createTempDirectory("lite-share");
        return dir.resolve(StringUtil.stripFileNameOfInvalidCharacters(title) + suffix);
    }

    /**
     * Copies the temp file to the target; the copy exception, if any, reaches the caller.
     */
    private void save(Path path, Path target) throws IOException
    {
        try
        {
            // A copy failure reaches the caller. In both outcomes the temp source stays on disk
            // until the JVM exits.
            FileUtil.copy(path.toFile(), target.toFile());
        }
        finally
        {
            path.toFile().deleteOnExit();
        }
    }

    /**
     * Varargs list of files to attach; the save-dialog fallback offers only the first one.
     */
    private void share(Path... attachments)
    {
        if (Application.WINDOWS)
        {
            // On Windows the mail client is tried first, and a found executable ends the method
            // after launching it.
            Path outlook = findOutlookExecutable();
            if (outlook != null)
            {
                LOG.info("Outlook found at " + outlook);
                shareToOutlook(outlook, attachments);
                return;
            }
            LOG.warning("No outlook executable found");
        }

        // Dialogs are shown on the Swing event thread, so this part runs later and any save error
        // is only logged.
        SwingUtilities.invokeLater(() -> {
            if (Application.WINDOWS)
            {
                int option = JOptionPane.showConfirmDialog(parent, langBundle.getString("DrawingBoard.couldNotOpenMailClient"), "", JOptionPane.YES_NO_OPTION);
                // Declining leaves the attachments to be deleted at exit and saves nothing. Any
                // other answer falls through to the save dialog.
                if (option == JOptionPane.NO_OPTION)
                {
                    for (Path path : attachments)
                    {
                        path.toFile().deleteOnExit();
                    }
                    return;
                }
            }

            // The filter suffix is taken from the first file's name, for example Plan.png gives
            // .png; temp files here always get a suffix from createTempFile.
            String suffix = attachments[0].toFile().getName();
            suffix = suffix.substring(suffix.lastIndexOf("."));
            File file = UISwingUtils.selectFile(parent, JFileChooser.SAVE_DIALOG, null, "", langBundle.getString("DrawingBoard.save"),
                "Modeler Lite Shared Files", new String[]
                    {
                        suffix
            });
            if (file != null)
            {
                try
                {
                    save(attachments[0], file.toPath());
                }
                catch (IOException ex)
                {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Builds a command line with each attachment after /a in quotes, then /m with a mailto-style
     * query holding subject and body.
     */
    private void shareToOutlook(Path outlook, Path... attachments)
    {
        LOG.log(Level.INFO, "Sharing to outlook: {0}", attachments[0].toAbsolutePath().toString());
        String subject = langBundle.getString("DrawingBoard.shareSubject");
        String body = langBundle.getString("DrawingBoard.shareBody");
        // The body text is used as a format string with a fixed web address as its first argument.
        body = String.format(body, "http://www.product.example/");
        // TODO: Find better solution for newlines in mail body
        body = body.replace("\\n","\n");


        List<String> cmd = new ArrayList<>();
        cmd.add(outlook.toAbsolutePath().toString());
        for (Path attachment : attachments)
        {
            cmd.add("/a");
            cmd.add("\"" + attachment.toAbsolutePath().toString() + "\"");
        }
        cmd.add("/m");
        cmd.add("?subject=" + subject + "&body=" + body);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        try
        {
            // start does not wait for the process; the attachments are marked for deletion at exit
            // whether or not the launch succeeded, so the client can still read them while the
            // application runs.
            pb.start();
        }
        catch (IOException ex)
        {
            LOG.log(Level.WARNING, "Failed to start outlook", ex);
        }
        finally
        {
            for (Path path : attachments)
            {
                path.toFile().deleteOnExit();
            }
        }
    }

    /**
     * Reads the default value of the App Paths registry key through reg query, skips the two
     * header lines of its output, and takes the trimmed text after a fixed offset as the path.
     */
    private static Path findOutlookExecutable()
    {
        try
        {
            ProcessBuilder builder = new ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\OUTLOOK.EXE", "/ve");
            Process proc = builder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream())))
            {
                String content = reader.lines().skip(2).collect(Collectors.joining(""));
                String path = content.substring(27).trim();
                // A path that does not end in the executable name counts as a failure; every
                // failure is logged and gives null.
                if (!path.endsWith("OUTLOOK.EXE")) throw new Exception(content);
                return Paths.get(path);
            }
        }
        catch (Exception ex)
        {
            LOG.log(Level.SEVERE, "Failed to get outlook path from registry: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Upload profile used only as a sink for publish output, copying it to one fixed path.
     */
    private class ReportUploadProfile implements UploadProfile
    {

        private final Path path;

        public ReportUploadProfile(Path path)
        {
            this.path = path;
        }

        /**
         * Copies the source only when it is a directory holding exactly one regular file; any
         * other source writes nothing to path.
         */
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException
        {
            if (source.isDirectory())
            {
                File[] files = source.listFiles();
                if (files != null && files.length == 1 && files[0].isFile())
                {
                    FileUtil.copy(files[0], path.toFile());
                }
            }
        }

        @Override
        public String getID()
        {
            // Fixed identifier returned by every instance.
            return "366b8044-1a47-47cc-8572-2d8036965fbf";
        }

        @Override
        public boolean isEditable()
        {
            return false;
        }

        @Override
        public boolean isWebbable()
        {
            return false;
        }

        @Override
        public boolean isBrowsable()
        {
            return false;
        }

        /**
         * save, remove and getUploadService throw UnsupportedOperationException whenever called.
         */
        @Override
        public void save() throws IOException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void remove() throws IOException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getTitle()
        {
            return "";
        }

        @Override
        public String getDescription()
        {
            return "";
        }

        @Override
        public URL getURL()
        {
            return null;
        }

        @Override
        public URL getBrowsableURL() throws MalformedURLException
        {
            return null;
        }

        @Override
        public Class<? extends UploadService> getUploadService()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * Progress callback whose methods do nothing, except exception, which logs; isUserAborting
     * always returns false, so abort is never requested, and isGUI reports no GUI.
     */
    private class ReportProgressCallback implements ProgressCallback
    {

        public void startProgress(int steps)
        {
        }

        public void startStep(int step, String description, boolean indeterminate)
        {
        }

        public void stepProgress(int percent)
        {
        }

        public void stepDescription(String description)
        {
        }

        public void finished()
        {
        }

        public boolean isUserAborting()
        {
            return false;
        }

        public void aborted()
        {
        }

        public void exception(Exception ex)
        {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        public void log(String msg)
        {
        }

        public void logWarning(String msg)
        {
        }

        public boolean isGUI()
        {
            return false;
        }

    }
}
