/*
 * Provides a file-based modeling board that edits one model at a time. Toolbar actions create,
 * open and save models, and the chosen model is wrapped in a RevisionsModel and shown on a
 * ModelingPage. Each action that replaces the model first runs the save prompt, which yields a
 * WorkChain saying whether to proceed, and then chains the busy state, the work step and the UI
 * updates. The edited flag and the current save file drive the window title, and the page reports
 * edits back through stateChanged. Folders and recent files are read from application properties
 * at construction and written back on dispose.
 */
package se.pelrabex.mt.drawingboard.local;

import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationManager;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.drawingboard.DrawingBoard;
import se.pelrabex.mt.drawingboard.DrawingBoardToolbar;
import se.pelrabex.mt.drawingboard.LanguageDialog;
import se.pelrabex.mt.drawingboard.RecentFiles;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.drawingboard.uistate.DisposablePanel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LocalDrawingBoard extends DrawingBoard implements ChangeListener, DisposablePanel
{
	/**
	 * Type IDs that load may still open when the repository configuration does not allow their
	 * type; such a model is shown with the general model type, and its own type is kept in
	 * originalType.
	 */
	private static final List<String> ACCEPTED_MODELS = Arrays.asList(
		"GENERAL_MODEL", "INTERESTED_PARTY_MODEL", "REQUIREMENT_MODEL", "PROCESS_MODEL",
		"PRODUCT_MODEL", "PROJECT_MODEL", "ORGANISATION_MODEL"
	);

	/**
	 * Recent files, newest first; filled from RecentFiles in loadProperties and written back only
	 * in disposeInternal.
	 */
	private final RecentFilesGenerator recentFiles;
	private final LocalDrawingBoardDataSource dataSource;
	private final UIStateDriver uiState;
	/**
	 * When true, the toolbar gets a leading dashboard entry that moves the UI state to server
	 * selection.
	 */
	private final boolean hasServer;

	/**
	 * File of the current model, or null for a model never saved or loaded; while null, save()
	 * falls back to saveAs(), the title shows no file name and the Save menu has no Save As entry.
	 */
	private File saveFile;
	/**
	 * Starting folder for the open dialog; set from the chosen file's parent on each load and
	 * persisted on dispose.
	 */
	private File loadDir;
	/**
	 * Language picked during the first step of load and read by the next step, so the two steps
	 * share it through this field.
	 */
	private MTLanguage language;
	/**
	 * Type the loaded model had before it was switched to the general type, or null when no switch
	 * happened; save(File) puts it back on the model while exporting.
	 */
	private ModelType originalType;
	/**
	 * Unsaved-change flag; page changes and title edits set it, and opening a model or a
	 * successful save clears it. It is checked before the model is replaced or the panel is
	 * disposed.
	 */
	private boolean edited;
	/**
	 * The allowed type whose ID is GENERAL_MODEL, found while the actions are built; stays null if
	 * no allowed type has that ID, and openNewModel then does nothing.
	 */
	private ModelType defaultType;

	public LocalDrawingBoard(Services services, UIStateDriver uiState, LocalDrawingBoardDataSource dataSource, boolean hasServer)
	{
		super("2c8 Lite", services);

		this.dataSource = dataSource;
		this.uiState = uiState;
		this.recentFiles = new RecentFilesGenerator();
		this.hasServer = hasServer;
		loadProperties();
		installActionsOnBase();

		// Renaming the model in the toolbar writes the new title into the current page's model and
		// marks the board edited.
		getToolBar().addPropertyChangeListener("title", evt ->
		{
			getCurrentPage().getContent().setTitle((String) evt.getNewValue());
			setEdited(true);
		});
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		setEdited(true);
	}

	/**
	 * Persists the save and load folders and the recent list, then detaches this board as a
	 * listener and disposes the current page, if there is one.
	 */
	private void disposeInternal()
	{
		if(null != getSaveDir())
			ApplicationProperties.setProperty("drawing-board.savePath", getSaveDir().getAbsolutePath());
		if(null != loadDir)
			ApplicationProperties.setProperty("drawing-board.loadPath", loadDir.getAbsolutePath());
		recentFiles.save();
		ApplicationProperties.storeProperties();

		if(null != getCurrentPage())
		{
			getCurrentPage().removeChangeListener(this);
			getCurrentPage().dispose();
		}
	}

	/**
	 * Completes with true when the panel may close: at once when nothing is edited or open, after
	 * a successful save on Yes, or without saving on No. Cancel, or closing the dialog, completes
	 * with false and changes nothing.
	 */
	@Override
	public CompletableFuture<Boolean> disposePanel()
	{
		CompletableFuture<Boolean> future = new CompletableFuture<>();

		if(edited && null != getCurrentPage())
		{
			int result = JOptionPane.showConfirmDialog(this,
					getLangBundle().getString("DrawingBoard.saveChangesQuestion"),
					getLangBundle().getString("DrawingBoard.unsavedChanges"), JOptionPane.YES_NO_CANCEL_OPTION);
			
			switch (result)
			{
				case JOptionPane.YES_OPTION:
					save().send((proceed, err) ->
					{
						// Only a save that ended without error and reported true counts; otherwise
						// disposeInternal is skipped and the panel stays.
						boolean saved = !err.isPresent() && proceed;
						if(saved)
							disposeInternal();
						future.complete(saved);
					});
					break;

				case JOptionPane.NO_OPTION:
					// The changes are discarded, so the title is reset to the bare application
					// name without the edited marker.
					updateWindowTitle("2c8 Lite");
					disposeInternal();
					future.complete(true);
					break;
									
				default:
					future.complete(false);
			}
		}
		else
		{
			disposeInternal();
			future.complete(true);
		}

		return future;
	}

	@Override
	protected Consumer<File> createExportFunction(MTCompleteModel model, String modelTitle)
	{
		return dataSource.getExportFunction(model, modelTitle);
	}

	/**
	 * Builds the toolbar tree in insertion order, kept by the LinkedHashMap: the optional
	 * dashboard, then New Model, Open and Save. Each root maps to a generator that the toolbar
	 * calls with the invoking component, so the Open and Save lists reflect current state when
	 * shown.
	 */
	private void installActionsOnBase()
	{
		Map<ActionRoot, DrawingBoardToolbar.ActionListGenerator> tree = new LinkedHashMap<>();
		if (hasServer)
		{
			ActionRoot dashboardRoot = new ActionRoot("window_dialog.png", 32, getLangBundle().getString("DrawingBoard.dashboard"));
			Action toDashboard = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:o32/window_dialog.png"))) {
				@Override
				public void actionPerformed(ActionEvent e) {
					uiState.transition(UIStateDriver.UIState.SelectServer);
				}
			};
			tree.put(dashboardRoot, invoker -> Arrays.asList(toDashboard));
		}

		List<Action> newModelActions = new ArrayList<>();
		int sortOrder = 0;
		for (ModelType modelType : RepositoryConfigurationManager.instance().getAllowedModels())
		{
			Action action = new AbstractAction(modelType.getName(),
					getServices().getIconFactory().createDrawableIcon(modelType, new Dimension(24, 24))) {
				@Override
				public void actionPerformed(ActionEvent e) {
					createNewModel(modelType);
				}
			};
			
			// Actions get increasing sortOrder in the order getAllowedModels returns them, and the
			// general model is then given -1. For example, orders 0, 1, 2 with the general model
			// at 1 become 1 as -1, so the sort below puts it first.
			action.putValue("sortOrder", sortOrder++);
			if("GENERAL_MODEL".equals(modelType.getID()))
			{
				// Also records the general type for openNewModel and gives it the business-model
				// label and the menu-shortcut plus N accelerator.
				defaultType = modelType;
				action.putValue("sortOrder", -1);
				action.putValue(AbstractAction.NAME, getLangBundle().getString("DrawingBoard.businessModel"));
				action.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N,
						Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			}
			
			newModelActions.add(action);
		}
		// List.sort is stable; the casts rely on every action having an Integer sortOrder, which
		// the loop above sets.
		newModelActions.sort((a, b) -> ((Integer) a.getValue("sortOrder")).compareTo((Integer) b.getValue("sortOrder")));
		
		tree.put(new ActionRoot("add.png", 32, getLangBundle().getString("DrawingBoard.newModel")),
            invoker -> newModelActions);

		Action openAction = new AbstractAction(getLangBundle().getString("DrawingBoard.open") + "...",
				createIcon("icon:o24/folder_open.png")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				load();
			}
		};
		openAction.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
		// The Open list is rebuilt each time: the Open action, then one entry per recent file and,
		// when there are any, a clear entry.
		tree.put(new ActionRoot("folder_open.png", 32, getLangBundle().getString("DrawingBoard.open")),
            invoker -> {
				List<Action> openChildren = new ArrayList<>();
				openChildren.add(openAction);
				openChildren.addAll(recentFiles.generate(invoker));
				return openChildren;
            });

        Action saveAction = new AbstractAction(getLangBundle().getString("DrawingBoard.save"),
                createIcon("icon:o24/floppy_disk.png")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                save().done();
            }
        };
        saveAction.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        Action saveAsAction = new AbstractAction(getLangBundle().getString("DrawingBoard.saveAs") + "...",
                createIcon("icon:o24/floppy_disk.png")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveAs().done();
            }
        };

        ActionRoot saveRoot = new ActionRoot("floppy_disk.png", 32, getLangBundle().getString("DrawingBoard.save"));
        // Save As is listed only once a save file exists; before that, Save itself already goes
        // through saveAs().
        tree.put(saveRoot, invoker -> {
			List<Action> saveChildren = new ArrayList<>();
			saveChildren.add(saveAction);
			if(null != saveFile)
				saveChildren.add(saveAsAction);
            return saveChildren;
        });

        // Roots are passed in map order and each generator is looked up by its root.
        installActions(new ArrayList<ActionRoot>(tree.keySet()), key -> tree.get(key));
    }

	/**
	 * For an edited model saved as plan.bmt, yields plan.bmt, a dash, the fixed application name
	 * and a trailing asterisk; with no save file the name and dash are left out.
	 */
	private String createWindowTitle()
	{
		StringBuilder sb = new StringBuilder();
		if(null != saveFile)
			sb.append(saveFile.getName()).append(" - ");
		sb.append("2c8 Lite");
		if(edited)
			sb.append(" *");
		return sb.toString();
	}

    /**
     * Asks whether to save unsaved changes before the model is replaced, and yields whether the
     * caller should go on. That is the save result on Yes, true on No or when nothing is edited or
     * open, and false on Cancel or a closed dialog.
     */
    private WorkChain<Boolean> tryToSaveAndThenReturnIfTheUserWantsToProceedWithWhateverContextSheWasInWhenCallingThisMethod()
    {
        if(edited && null != getCurrentPage())
        {
            int result = JOptionPane.showConfirmDialog(this,
                    getLangBundle().getString("DrawingBoard.saveChangesQuestion"), 
                    getLangBundle().getString("DrawingBoard.unsavedChanges"), JOptionPane.YES_NO_CANCEL_OPTION);
            
            switch (result)
            {
                case JOptionPane.YES_OPTION:
                    return save();
									
				case JOptionPane.NO_OPTION:
				    return getWorker().of(true);
									
				default:
					return getWorker().of(false);
            }
        }
        return getWorker().of(true);
    }

    /**
     * After the save prompt, sets the shell busy, creates the model through the data source in the
     * next step and opens it. If the user stops at the prompt, the chain carries an empty Optional
     * and only the busy flag is cleared.
     */
    private void createNewModel(ModelType modelType)
	{
		tryToSaveAndThenReturnIfTheUserWantsToProceedWithWhateverContextSheWasInWhenCallingThisMethod()
				.send(proceed -> {
					if (proceed)
						getServices().getShell().setBusy(true);
				})
				.thenMake(proceed -> {
					if (proceed) 
					{
						return Optional.of(dataSource.createModel(modelType));
					}
					return Optional.<MTCompleteModel>empty();
				})
				.send((model, err) -> {
					getServices().getShell().setBusy(false);
					if(err.isPresent())
					{
						// Creation errors are only logged; the current model stays open.
						Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, err.get());
					}
					else if(model.isPresent())
					{
						// Only when the new model opens: clears the file and the edited flag, so
						// openModel does not ask again. Passing null leaves the recent-file list
						// unchanged.
						setSaveFile(null);
						// A new model has had no type switch, so nothing is put back on its first
						// save.
						originalType = null;
						openModel(model.get());
					}
					else
					{
						System.out.println("User aborted at one point or another");
					}
				}).done();
	}

	/**
	 * Clears edited before the title is updated; the recent list puts the file in front unless it
	 * is already listed.
	 */
	private void setSaveFile(File saveFile)
	{
		this.saveFile = saveFile;
		setEdited(false);
		updateWindowTitle(createWindowTitle());
		recentFiles.add(saveFile);
	}

	/**
	 * Each change refreshes the title so the asterisk follows the flag.
	 */
	private void setEdited(boolean edited)
	{
		this.edited = edited;
		updateWindowTitle(createWindowTitle());
	}

	/**
	 * A missing property leaves its folder as it was.
	 */
	private void loadProperties()
	{
		String savePath = ApplicationProperties.getProperty("drawing-board.savePath");
		if(null != savePath)
			setSaveDir(new File(savePath));
		String loadPath = ApplicationProperties.getProperty("drawing-board.loadPath");
		if(null != loadPath)
			this.loadDir = new File(loadPath);

		// add inserts at the front, so the stored list, newest first, is added from its end to
		// keep its order.
		recentFiles.clear();
		List<File> stored = RecentFiles.get();
		for (int i = stored.size() - 1; i >= 0; i--)
			recentFiles.add(stored.get(i));
	}

    /**
     * Does nothing when no allowed type has the GENERAL_MODEL ID.
     */
    public void openNewModel()
    {
		if(null != defaultType)
        	createNewModel(defaultType);
    }

	/**
	 * Runs the save prompt, reads the model's revisions in the work step and shows the resulting
	 * RevisionsModel on a new ModelingPage. Callers that have just set a save file have cleared
	 * edited, so the prompt passes straight through.
	 */
	public void openModel(MTModelHeader header)
	{
		tryToSaveAndThenReturnIfTheUserWantsToProceedWithWhateverContextSheWasInWhenCallingThisMethod().send(proceed -> 
		{
			if (proceed)
				getServices().getShell().setBusy(true);
		}).thenMake(proceed -> {
			if (proceed)
			{
				// A header that is already a complete model is used as is; any other header is
				// loaded here.
				MTCompleteModel completeModel = ((header instanceof MTCompleteModel) ? (MTCompleteModel) header : header.load());
				List<MTRevisionInfo> revisions = completeModel.findRevisions();
				return Optional.of(new RevisionsModel(getServices().getStore(), completeModel, revisions));
			}
			return Optional.<RevisionsModel>empty();
		}).send((model, err) -> 
		{
			getServices().getShell().setBusy(false);

			err.ifPresent(ex -> Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex));
			model.ifPresent(m ->
			{
				// The page is disposed only when a new one replaces it.
				if(null != getCurrentPage()) 
				{
					getCurrentPage().removeChangeListener(this);
					getCurrentPage().dispose();
				}
				setCurrentPage(new ModelingPage(createEditorConfig(header),
						getServices().getShell(),
						findModelRenderer(), getServices().getIconFactory(),
						findDrawableRenderer(), m, getServices().getStore(),
						uiState,
						getServices().getModelExtensions().get(),
						getLangBundle(),
						null,
						null,
						getServices().getRendererService()));
				// The board listens to the new page so that its edits set the edited flag; the
				// page then receives the shared renderers, rules and factories from Services.
				getCurrentPage().addChangeListener(this);
				getCurrentPage().setEdgeRouters(getServices().getEdgeRouters());
				getCurrentPage().setDrawableFactories(getServices().getDrawableFactories());
				getCurrentPage().setModelingLookAndFeels(getServices().getLafs());
				getCurrentPage().setModelingRules(getServices().getRules());
				getCurrentPage().setWidgetFactory(getServices().getWidgetFactory());
				getCurrentPage().setActionProviders(getServices().getActionProviders());
				getToolBar().updateTitle(m.getModel(), getServices().getStore().getCurrentWorkspace());
				// Cleared last, so a freshly opened model starts with a clean title.
				setEdited(false);
			});
		})
		.done();
	}

	/**
	 * Reads the toolbar title and the model before the work step, then exports the model to the
	 * file. The type switch is undone in finally, so the shown model keeps the general type even
	 * if the export throws. A successful export yields true.
	 */
	@Override
	protected WorkChain<Boolean> save(File file)
	{
		String title = getToolBar().getTitle();
		MTCompleteModel model = getCurrentPage().getContent();
		// Busy is cleared in the send step whether or not the export failed.
		getServices().getShell().setBusy(true);
		return getWorker().make(() ->
		{
			if(null != originalType)
			{
				ModelType curType = model.getType();
				model.setType(originalType);
				try
				{
					dataSource.getExportFunction(model, title).accept(file);
				}
				finally
				{
					model.setType(curType);
				}
			}
			else
			{
				dataSource.getExportFunction(model, title).accept(file);
			}	
			return true;
		}).send((saved, err) -> {
			getServices().getShell().setBusy(false);
			// setSaveFile also adds the file to the recent list and clears the edited flag. A
			// failed save leaves the changes unsaved.
			if(!err.isPresent())
			{
				// The saved file's folder becomes the default save folder.
				setSaveDir(file.getParentFile());
				setSaveFile(file);
			}
		});
	}

	@Override
	protected boolean isServer()
	{
		return false;
	}

	/**
	 * Writes to the known file, or asks for one through saveAs when the model has no file yet.
	 */
	private WorkChain<Boolean> save()
	{
		if(null == saveFile)
			return saveAs();
		return save(saveFile);
	}

	/**
	 * The chooser starts in loadDir and filters for the bmt extension; a cancelled chooser returns
	 * null and nothing happens.
	 */
	private void load()
	{
		File file = UISwingUtils.selectFile(this, JFileChooser.OPEN_DIALOG, loadDir,
				getLangBundle().getString("DrawingBoard.chooseFile"),
				getLangBundle().getString("DrawingBoard.open"), "2c8 Modeling Tool Export", new String[]{"bmt"});

		if (null != file)
		{
			load(file);
		}
	}

	/**
	 * With exactly one language it is returned without asking; with any other count the dialog is
	 * shown, and exit status 1 yields null, which load treats as a cancel.
	 */
	private MTLanguage selectLanguage(List<MTLanguage> languages)
	{
		if (languages.size() != 1)
		{
			LanguageDialog langDialog = new LanguageDialog(getServices().getShell().getShellFrame(), languages);
			langDialog.setVisible(true);
			if (langDialog.getExitStatus() == 1)
				return null;
			return langDialog.getSelectedLanguage();
		}
		return languages.get(0);
	}

	/**
	 * After the save prompt, the sendBack step, which can turn proceed to false, records the
	 * folder and asks for a language. The next step loads the model through the data source, and
	 * the last step checks its type before opening it.
	 */
	private void load(File file)
	{
		tryToSaveAndThenReturnIfTheUserWantsToProceedWithWhateverContextSheWasInWhenCallingThisMethod()
				.sendBack(proceed -> {
            if (proceed) 
            {
                loadDir = file.getParentFile();
                language = selectLanguage(dataSource.getLanguages(file));
                // No language chosen stops the load here, before busy is set.
                if (null == language)
                    return false;
                getServices().getShell().setBusy(true);
                return true;
            }
            return proceed;
        }).thenMake(proceed -> {
			if (proceed)
				return Optional.ofNullable(dataSource.loadModel(file, language));
			return Optional.<MTCompleteModel>empty();
		}).send((model, err)-> {
				getServices().getShell().setBusy(false);
				err.ifPresent(ex -> {
					// An incompatible export file shows a message. Any other failure is rethrown
					// in a RuntimeException from this step.
					if(ex.getCause() instanceof LocalDrawingBoardDataSource.InvalidExportFileException) 
					{
						JOptionPane.showMessageDialog(this, 
								getLangBundle().getString("DrawingBoard.incompatibleMessage"), 
								getLangBundle().getString("DrawingBoard.incompatibleTitle"), 
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					throw new RuntimeException(ex);
					
				});

				// The null check covers the case where the chain passes no value.
				if(null != model)
					model.ifPresent(m ->
					{
						List<ModelType> allowedTypes = RepositoryConfigurationManager.instance().getAllowedModels();
						// For example, a PROCESS_MODEL file in a repository that does not allow
						// its type opens with the general type, and PROCESS_MODEL is kept in
						// originalType for saving. A type ID outside ACCEPTED_MODELS is refused,
						// and if no allowed type is general the model keeps its type.
						if(!allowedTypes.contains(m.getType()))
						{
							if(!ACCEPTED_MODELS.contains(m.getTypeID()))
							{
								JOptionPane.showMessageDialog(LocalDrawingBoard.this, 
									getLangBundle().getString("DrawingBoard.incompatibleModelMessage"), 
									getLangBundle().getString("DrawingBoard.incompatibleTitle"), 
									JOptionPane.ERROR_MESSAGE);
								return;
							}
							originalType = m.getType();
							// Open as a general model; the original type is restored when saving
							for(ModelType modelType : allowedTypes)
							{
								if("GENERAL_MODEL".equals(modelType.getID()))
								{
									m.setType(modelType);
									break;
								}
							}
						}
						else
							originalType = null;
						// Setting the file clears edited before openModel, so its save prompt
						// passes straight through.
						setSaveFile(file);
						openModel(m);
					});
			}).done();
	}

	/**
	 * Holds the recent files in memory, newest first and without duplicates, and turns them into
	 * menu actions each time the Open list is generated; they are stored only through save.
	 */
	private class RecentFilesGenerator implements DrawingBoardToolbar.ActionListGenerator
	{
		private final List<File> recentFiles;

		public RecentFilesGenerator()
		{
			this.recentFiles = new ArrayList<>();
		}

		@Override
		public List<Action> generate(JComponent invoker) {
			List<Action> result = new ArrayList<>();
			recentFiles.stream().forEach(file -> {
				// Strip extension
				int dot = file.getName().lastIndexOf(".");
				// For example, plan.v2.bmt is listed as plan.v2, while a name starting with its
				// only dot, or with no dot, is kept whole.
				String name = dot > 0 ? file.getName().substring(0, dot) : file.getName();
				Action fileAction = new AbstractAction(name) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// A file that no longer exists is skipped and stays in the list.
						if (file.exists())
							load(file);
					}
				};
				fileAction.putValue(AbstractAction.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:o24/document_empty_landscape.png")));
				result.add(fileAction);
			});

			// The clear entry appears only when there is something to clear; the cleared list is
			// stored at the next dispose.
			if (!recentFiles.isEmpty()) {
				Action action = new AbstractAction(getLangBundle().getString("DrawingBoard.clear")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						clear();
					}
				};
				action.putValue(AbstractAction.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:o24/garbage.png")));
				result.add(action);
			}

			return result;
		}

		public void add(File file)
		{
			// Files are matched with File.equals, so a file already listed keeps its position
			// instead of moving to the front.
			if (null != file && !recentFiles.contains(file))
				recentFiles.add(0, file);
		}

		private void save()
		{
			RecentFiles.set(recentFiles);
		}

		private void clear()
		{
			recentFiles.clear();
		}
	}
}
