/*
 * An abstract Swing panel that hosts a drawing editor inside the shell frame, with a toolbar at
 * the top, the current modeling page in the centre and a status bar at the bottom. setCurrentPage
 * swaps the page and moves a single change listener onto it, so the toolbar title follows edits to
 * the model. Subclasses supply saving, the server flag and the export function, and call
 * installActions to build their toolbar menus, which are followed by fixed share and help menus.
 * Share actions run FileSharer work on SwingWorker threads and log failures. saveAs picks a target
 * and format with a file chooser, then either delegates to save or writes a png, pdf or docx
 * through a WorkChain worker while the shell shows as busy.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.AppDocuments;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.gui.StatusBar;
import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Base class for the application window that contains the drawing
 * editing UI.
 */
public abstract class DrawingBoard extends JPanel {
  /**
   * Resolved once when the class is initialized, so every instance, action and file filter reads
   * labels from this same bundle.
   */
  private static final ResourceBundle langBundle = LanguageManager.getInstance().getLanguageBundle();

  private final JPanel editorPanel;
  private final JFrame shellFrame;
  private final DrawingBoardToolbar toolBar;
  private final Services services;
  private final ChangeListener changeListener;
  /**
   * Null until setCurrentPage is called. The share actions and saveAs read it when they run and
   * expect a page to be set by then.
   */
  private ModelingPage currentPage;
  /**
   * Starts as null, which JFileChooser treats as the user's default directory. saveAs replaces it
   * with the parent of each file it goes on to write.
   */
  private File saveDir;

  private StatusBar statusBar = new StatusBar();

  /**
   * Describes one toolbar menu root: icon resource, icon size and label. installActions reads the
   * private fields directly, which is allowed because this is a nested class.
   */
  public static final class ActionRoot {
    private final String iconPath;
    private final String actionName;
    private final int iconSize;

    public ActionRoot(String iconPath, int size, String actionName) {
      this.iconPath = iconPath;
      this.actionName = actionName;
      this.iconSize = size;
    }
  }

  /**
   * services and shellFrame must be assigned before updateWindowTitle runs, because that method
   * writes the title through getShellFrame.
   */
  protected DrawingBoard(String title, Services services) {
    this.services = services;
    this.shellFrame = services.getShell().getShellFrame();
    updateWindowTitle(title);
    setLayout(new BorderLayout());

    toolBar = new DrawingBoardToolbar(services);
    add(toolBar, BorderLayout.NORTH);

    editorPanel = new JPanel(new BorderLayout());
    add(editorPanel, BorderLayout.CENTER);

    add(statusBar, BorderLayout.SOUTH);

    // One listener instance is reused for every page so that setCurrentPage can detach it again.
    // On each change it rebuilds the toolbar title from the page's model header and the store's
    // current workspace, and it does nothing while no page is set.
    changeListener = (ChangeEvent evt) -> {
      if (getCurrentPage() != null) {
        MTModelHeader model = getCurrentPage().getContent();
        MTWorkspace ws = services.getStore().getCurrentWorkspace();
        toolBar.updateTitle(model, ws);
      }
    };
  }

  /**
   * Saves the current model to the given file.
   *
   * @param target the target of the save operation
   * @return a WorkChain for handling the completion of the save
   */
  protected abstract WorkChain<Boolean> save(File target);


  /**
   * Read by createEditorConfig, where it is one of the two conditions that enable the breakdowns
   * and participates-in views.
   */
  protected abstract boolean isServer();

  /**
   * Each call starts a fresh chain. saveAs uses it both for real work and for already-completed
   * false results.
   */
  protected WorkChain.Worker getWorker() {
    return WorkChain.start();
  }

  protected File getSaveDir() {
    return saveDir;
  }

  protected void setSaveDir(File saveDir) {
    this.saveDir = saveDir;
  }

  /**
   * Builds new action instances on each call, in this order: image, export file, PDF, then Word.
   */
  protected List<Action> getShareActions() {
    return Arrays.asList(
        createShareImageAction(),
        createShareExportFileAction(),
        createSharePdfAction(),
        createShareWordAction()
    );
  }

  /**
   * Menus are added in call order: each root in list order, then share, then help. The share menu
   * is given a generator that calls getShareActions, so an override is picked up. The help list is
   * built once, here.
   */
  protected final void installActions(List<ActionRoot> roots, Function<ActionRoot, DrawingBoardToolbar.ActionListGenerator> children) {
    // add the root action lists before the share and help menus
    roots.forEach(root -> {
      toolBar.addActionList(root.iconPath, root.iconSize, root.actionName, children.apply(root));
    });
    // add the menu for sharing the current drawing
    toolBar.addActionList("share.png", 32, getLangBundle().getString("DrawingBoard.send"), invoker -> {
      return getShareActions();
    });
    toolBar.addActionList("object_cube.png", 32, getLangBundle().getString("DrawingBoard.help"),
        Arrays.asList(
            createOpenManualAction(),
            createSupportAction(),
            createShortcutsAction(),
            createLicenseAgreementAction(),
            createAboutAction()
        )
    );
  }

  protected final void updateWindowTitle(String newTitle) {
    getShellFrame().setTitle(newTitle);
  }


  /**
   * Called by the export-file share action on its background thread, with the current page's
   * content and title.
   */
  protected abstract Consumer<File> createExportFunction(MTCompleteModel model, String title);

  protected final ModelingPage getCurrentPage() {
    return currentPage;
  }

  protected final DrawingBoardToolbar getToolBar() {
    return toolBar;
  }

  public StatusBar getStatusBar() {
    return statusBar;
  }

  /**
   * The board owns its pages: the outgoing page loses the listener and is disposed before the new
   * one is shown. Passing null leaves the editor area empty. revalidate is needed because the
   * component tree changed after layout.
   */
  protected final void setCurrentPage(ModelingPage page) {
    if (currentPage != null) {
      currentPage.removeChangeListener(changeListener);
      currentPage.dispose();
    }
    currentPage = page;
    editorPanel.removeAll();
    if (page != null) {
      page.addChangeListener(changeListener);
      editorPanel.add(page.getComponent());
    }
    editorPanel.revalidate();
  }

  protected final Services getServices() {
    return this.services;
  }

  protected final ResourceBundle getLangBundle() {
    return langBundle;
  }

  protected final JFrame getShellFrame() {
    return shellFrame;
  }

  /**
   * The sharing runs off the event thread. done runs back on it, and get rethrows any failure from
   * doInBackground as an ExecutionException, which is logged rather than shown.
   */
  protected final Action createShareImageAction() {
    return new AbstractAction(
            langBundle.getString("DrawingBoard.image"),
                createIcon("icon:o24/photo_landscape.png")
    ) {
      @Override
      public void actionPerformed(ActionEvent e) {
        new SwingWorker<Void, Void>() {
          @Override
          protected Void doInBackground() throws Exception {
            // currentPage is read when the worker executes, so the page shared is whichever one is
            // current at that moment.
            new FileSharer(shellFrame).shareImage(currentPage.getContent());
            return null;
          }

          @Override
          protected void done() {
            try {
              this.get();
            } catch (InterruptedException | ExecutionException ex) {
              Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
          }
        }.execute();
      }
    };
  }

  protected final Action createShareExportFileAction() {
    return new AbstractAction(getLangBundle().getString("DrawingBoard.exportFile"), createIcon("icon:o24/document_empty_cube.png")) {
      @Override
      public void actionPerformed(final ActionEvent e) {
        new SwingWorker<Void, Void>() {
          @Override
          protected Void doInBackground() throws Exception {
            // createExportFunction is also invoked on the background thread, not on the event
            // thread.
            new FileSharer(getShellFrame())
              .shareExportFile(
                  currentPage.getContent(),
                  createExportFunction(currentPage.getContent(), currentPage.getTitle())
              );

            return null;
          }

          @Override
          protected void done() {
            try {
              this.get();
            } catch (InterruptedException | ExecutionException ex) {
              Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
          }
        }.execute();
      }
    };
  }

  protected final Action createShareWordAction() {
    return new AbstractAction(langBundle.getString("DrawingBoard.wordReport"),
      new HiDpiIcon(getClass().getResource("/icons/24x24/word.png"))) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Busy is turned on from the event thread before the worker starts. The finally in done
        // turns it off whether or not the report succeeded.
        services.getShell().setBusy(true);
        new SwingWorker<Void, Void>() {
          @Override
          protected Void doInBackground() throws Exception {
            new FileSharer(shellFrame)
                    .shareWordReport(currentPage.getContent(), services);
            return null;
          }

          @Override
          protected void done() {
            try {
              this.get();
            } catch (InterruptedException | ExecutionException ex) {
              Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } finally {
              services.getShell().setBusy(false);
            }
          }
        }.execute();
      }
    };
  }

  protected final Action createSharePdfAction() {
    return new AbstractAction(langBundle.getString("DrawingBoard.pdfReport"),
      new HiDpiIcon(getClass().getResource("/icons/24x24/pdf.png"))) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Same busy handling as the Word action: set here, cleared in done's finally even on
        // failure.
        services.getShell().setBusy(true);
        new SwingWorker<Void, Void>() {
          @Override
          protected Void doInBackground() throws Exception {
            new FileSharer(shellFrame)
                    .sharePDFReport(currentPage.getContent(), services);
            return null;
          }

          @Override
          protected void done() {
            try {
              this.get();
            } catch (InterruptedException | ExecutionException ex) {
              Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } finally {
              services.getShell().setBusy(false);
            }
          }
        }.execute();
      }
    };
  }

  protected final Action createOpenManualAction() {
    return new AbstractAction(langBundle.getString("DrawingBoard.manual"),
        createIcon("icon:o24/book_open.png")
    ) {
      @Override
      public void actionPerformed(ActionEvent ev) {
        try {
          // The document action is fired with a placeholder source and id 0. Any exception it
          // throws is logged so the toolbar action itself does not fail.
          AppDocuments.getOpenDocAction(AppDocuments.AppDocType.USER_GUIDE)
              .actionPerformed(new ActionEvent(new Object(), 0, null));
        } catch (Exception ex) {
          Logger.getLogger(DrawingBoard.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    };
  }

  protected final Action createSupportAction() {
    return new AbstractAction(langBundle.getString("DrawingBoard.support"),
      createIcon("icon:o24/user_message.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Packed and then centred on this board before being shown.
        SupportDialog support = new SupportDialog(
                shellFrame,
                true, services, langBundle);
        support.pack();
        support.setLocationRelativeTo(DrawingBoard.this);
        support.setVisible(true);
      }
    };
  }

  protected final Action createLicenseAgreementAction() {
    return new AbstractAction(langBundle.getString("LicenseInfo.LicenseAgreement"),
        createIcon("icon:o24/scales.png")
    ) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Delegates to the action registered for the license agreement document type, passing a
        // standard ACTION_PERFORMED event.
        AppDocuments.AppDocType.LICENSE_AGREEMENT.getAction().actionPerformed(
            new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
      }
    };
  }

  protected final Action createAboutAction() {
    return new AbstractAction(langBundle.getString("DrawingBoard.about"), new HiDpiIcon(getClass().getResource("/images/logo_lite_1.png"))) {
      @Override
      public void actionPerformed(ActionEvent e) {
        AboutDialog dialog = new AboutDialog(shellFrame, true);
        dialog.setLocationRelativeTo(DrawingBoard.this);
        dialog.setVisible(true);
      }
    };
  }

  protected final Action createShortcutsAction() {
    return new AbstractAction(langBundle.getString("ShortcutsDialog.title"),
        createIcon("icon:o24/keyboard_key_a.png")
    ) {
      @Override
      public void actionPerformed(ActionEvent ev) {
        ShortcutsDialog dialog = new ShortcutsDialog(
            shellFrame, true
        );
        dialog.setLocationRelativeTo(DrawingBoard.this);
        dialog.setVisible(true);
      }
    };
  }

  /**
   * Asks the renderer service for a new drawable renderer in its default flavor on each call.
   * findModelRenderer below does the same for model renderers.
   */
  protected final DrawableRenderer findDrawableRenderer() {
    RendererService svc = services.getRendererService();
    return svc.createDrawableRenderer(svc.getDefaultFlavor());
  }

  protected final ModelRenderer findModelRenderer() {
    RendererService svc = services.getRendererService();
    return svc.createModelRenderer(svc.getDefaultFlavor());
  }

  /**
   * The "icon:" URLs used here need a protocol handler for that scheme. If none is registered, the
   * URL constructor throws MalformedURLException, a warning is logged, and the action is created
   * with a null icon.
   */
  protected final Icon createIcon(String url) {
    try {
      return new HiDpiIcon(new URL(url));
    } catch (MalformedURLException ex) {
      Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
      return null;
    }
  }

  /**
   * Most view features are fixed on or off for this board. Only breakdowns and participates-in
   * depend on state, and the header is read each time those methods are called.
   */
  protected final ModelingPage.EditorConfig createEditorConfig(MTModelHeader header) {
    return new ModelingPage.DefaultConfig() {
      @Override
      public boolean isAttributeViewEnabled() {
        return false;
      }
      @Override
      public boolean isGridEnabled() {
        return false;
      }
      @Override
      public boolean isMarginsEnabled() {
        return false;
      }
      @Override
      public boolean isSettingsEnabled() {
        return false;
      }
      @Override
      public boolean isPropertiesEnabled() {
        return false;
      }
      @Override
      public boolean isBreakdownsEnabled() {
        // Both conditions must hold. For example, a server board whose header is in DRAFT gets
        // false, and the same header in any other workflow state gets true.
        return DrawingBoard.this.isServer() && header.getWorkflowState() != WorkflowState.DRAFT;
      }
      @Override
      public boolean isParticipatesInEnabled() {
        return DrawingBoard.this.isServer() && header.getWorkflowState() != WorkflowState.DRAFT;
      }
      @Override
      public boolean isCustomRelationsEnabled() {
        return false;
      }
      @Override
      public boolean isOwnerEnabled() {
        return false;
      }
      @Override
      public boolean isLayersEnabled() {
        return true;
      }
      @Override
      public boolean isFillEnabled() {
        return true;
      }
      @Override
      public boolean isConstrainProportionsEnabled() {
        return false;
      }
      @Override
      public boolean isShowLabelEnabled() {
        return false;
      }
      @Override
      public boolean isColorEnabled() {
        return true;
      }
      @Override
      public boolean isBorderEnabled() {
        return false;
      }
      @Override
      public boolean isFreezeEnabled() {
        return true;
      }
      @Override
      public boolean isHolderEnabled() {
        return true;
      }
      @Override
      public boolean isCopyAsImageEnabled() {
        return true;
      }

      @Override
      public boolean isAddControlPointsEnabled() {
        return false;
      }

      @Override
      public boolean isClearControlPointsEnabled() {
        return false;
      }

      @Override
      public boolean isShowArrowsEnabled() {
        return false;
      }
    };
  }

  /**
   * Open a dialog inviting the user to save the current model under
   * a new name and location.
   *
   * This method may ask for overwriting user confirmation before
   * initiating a background save request.
   */
  protected WorkChain<Boolean> saveAs() {
     // Runs on the event thread, because the chooser and confirm dialogs below block until the
     // user answers.
     JFileChooser chooser = new JFileChooser();
     chooser.setCurrentDirectory(saveDir);
     chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
     chooser.setMultiSelectionEnabled(false);
     // With the accept-all filter disabled, the chosen filter is always one of the four below,
     // which is what toFileOfType and the format branch compare against.
     chooser.setAcceptAllFileFilterUsed(false);
     // The suggested name comes from the toolbar title with invalid file-name characters stripped,
     // and .bmt added.
     String suggestedName = StringUtil.stripFileNameOfInvalidCharacters(toolBar.getTitle());
     chooser.setSelectedFile(new File(suggestedName + ".bmt"));
     chooser.addChoosableFileFilter(bmtFileType);
     chooser.addChoosableFileFilter(pngFileType);
     chooser.addChoosableFileFilter(pdfFileType);
     chooser.addChoosableFileFilter(wordFileType);

     int result = chooser.showSaveDialog(this);
     if (result == JFileChooser.APPROVE_OPTION) {
       File file = chooser.getSelectedFile();
       FileFilter fileType = chooser.getFileFilter();

        // The format's extension is added unless the name already ends with it, ignoring case. For
        // example, "Plan.bmt" saved with the PDF filter becomes "Plan.bmt.pdf", while "plan.PDF"
        // is kept as it is.
        file = toFileOfType(file, fileType);
        // The overwrite check runs after the extension is added, so it tests the file that will
        // actually be written.
        if (file.exists()) {
          result = JOptionPane.showConfirmDialog(this,
                  getLangBundle().getString("DrawingBoard.overwriteMessage"),
                  getLangBundle().getString("DrawingBoard.overwriteTitle"),
                  JOptionPane.YES_NO_OPTION);
          if (result != JOptionPane.YES_OPTION) {
            // If the user declines, an already-completed chain with false is returned, and saveDir
            // is left unchanged.
            return getWorker().of(false);
          }
        }
        saveDir = file.getParentFile();
        // The native .bmt format goes to the subclass's save. The other three formats are written
        // by FileSharer.
        if (fileType == bmtFileType) {
          return save(file);
        } else {
          // target is captured as a Path before the worker lambda runs, so the lambda does not
          // rely on the local File variable.
          Path target = file.toPath();
          getServices().getShell().setBusy(true);
          return getWorker()
              .make(() -> {
                if (fileType == pngFileType) {
                  new FileSharer(getShellFrame()).saveImage(getCurrentPage().getContent(), target);
                } else if (fileType == pdfFileType) {
                  new FileSharer(getShellFrame()).savePDFReport(getCurrentPage().getContent(), getServices(), target);
                } else if (fileType == wordFileType) {
                  new FileSharer(getShellFrame()).saveWordReport(getCurrentPage().getContent(), getServices(), target);
                }
                return true;
              })
              .send((bool, err) -> getServices().getShell().setBusy(false));
        }
     }
     // Reached when the chooser is cancelled or closed. Nothing is written and the chain completes
     // with false.
     return getWorker().of(false);
    }

    /**
     * The four filters are compared by identity in saveAs and toFileOfType, so these instances act
     * as the format keys. accept compares extensions case-sensitively and always lists directories
     * so the user can still navigate.
     */
    private final FileFilter bmtFileType = new FileFilter() {
      @Override
      public boolean accept(File f) {
        return f.isDirectory() || f.getName().endsWith(".bmt");
      }

      @Override
      public String getDescription() {
        return getLangBundle().getString("DrawingBoard.exportFileDescription");
      }
    };

    private final FileFilter pngFileType = new FileFilter() {
      @Override
      public boolean accept(File f) {
        return f.isDirectory() || f.getName().endsWith(".png");
      }

      @Override
      public String getDescription() {
        return getLangBundle().getString("DrawingBoard.imageDescription");
      }
    };

    private final FileFilter pdfFileType = new FileFilter() {
      @Override
      public boolean accept(File f) {
        return f.isDirectory() || f.getName().endsWith(".pdf");
      }

      @Override
      public String getDescription() {
        return getLangBundle().getString("DrawingBoard.pdfReportDescription");
      }
    };

    private final FileFilter wordFileType = new FileFilter() {
      @Override
      public boolean accept(File f) {
        return f.isDirectory() || f.getName().endsWith(".docx");
      }

      @Override
      public String getDescription() {
        return getLangBundle().getString("DrawingBoard.wordReportDescription");
      }
    };

  /**
   * An unknown filter returns the file unchanged. A file with no parent directory still works,
   * because new File treats a null parent as absent.
   */
  private File toFileOfType(File file, FileFilter fileType) {
    if (fileType == bmtFileType) {
      if (!file.getName().toLowerCase().endsWith(".bmt")) {
        file = new File(file.getParentFile(), file.getName() + ".bmt");
      }
    } else if (fileType == pngFileType) {
      if (!file.getName().toLowerCase().endsWith(".png")) {
        file = new File(file.getParentFile(), file.getName() + ".png");
      }
    } else if (fileType == pdfFileType) {
      if (!file.getName().toLowerCase().endsWith(".pdf")) {
        file = new File(file.getParentFile(), file.getName() + ".pdf");
      }
    } else if (fileType == wordFileType) {
      if (!file.getName().toLowerCase().endsWith(".docx")) {
        file = new File(file.getParentFile(), file.getName() + ".docx");
      }
    }
    return file;
  }

}
