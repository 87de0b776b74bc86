/*
 * Asks the user, through a symbol bubble editor at a vertex's centre, for a new symbol name or an
 * existing symbol, then creates or looks up that symbol on a background thread and returns it as
 * the worker result. show builds the editor, and its onChange or onReplace callback stores the
 * name or replacement ID plus font choices before calling execute. doInBackground rejects runs
 * that did not go through show and returns null when neither choice was made. It may find a
 * same-named symbol of the same type and ask on the EDT whether to use it, and then either creates
 * and saves a symbol or finds the chosen one. getFont and getFontColor expose the editor's styling
 * choices.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProfileManager;
import galvovan.RepositoryConfigurationManager;
import galvovan.language.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringEscapeUtils;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.gui.bubble.SearchMatchListFactory;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;

/**
 * Allows for querying the user for what kind of symbol to add to a model. The
 * options are to create a new symbol or replace one that already exists. Call show(): the
 * editor's callbacks start the worker, and a direct execute() is rejected in doInBackground.
 */
public abstract class ShowBubbleAndCreateSymbolWorker extends SwingWorker<MTSymbol, Void> 
{
    
    protected static final ResourceBundle langBundle = LanguageManager.getInstance().getLanguageBundle();
    /**
     * UUID of the attribute type that receives the default description for TEXT symbols.
     */
    private static final String DEFAULT_DESCRIPTION_UUID = "f21aef69-9772-49bd-b6c1-4f3e55fc3887";

    private final MTCompleteModel model;
    private final SymbolVariant symbolVariant;
    private final Rectangle vertexBounds;
    /**
     * The duplicate-name check is active only when requested and the model's workflow state is not
     * DRAFT.
     */
    private final boolean checkTitleVacancy;
    private final DefaultModelingView view;
    private final SearchMatchListFactory factory;

    /**
     * Holds -1 until a replacement is chosen; isUseExistingSymbol tests for it.
     */
    private long replaceWithId = -1L;
    /**
     * Stays null until a new name is entered; isCreateNewSymbol tests for it.
     */
    private String newSymbolName = null;
    private Font font;
    private Color fontColor;
    /**
     * Unless the user edited the color, getFontColor returns null rather than the editor's color.
     */
    private boolean fontColorEdited = false;

	/**
	 * Set by show, and checked in doInBackground so a direct execute fails.
	 */
	private boolean showMethodIsCalled = false;

    /**
     * Looks up the shared SearchMatchListFactory service, and if none exists creates and registers
     * one, so later workers reuse it.
     */
    public ShowBubbleAndCreateSymbolWorker(final MTCompleteModel currentModel,
        final SymbolVariant symbolVariant, final Rectangle vertexBounds,
        final boolean checkTitleVacancy, final DefaultModelingView view)
    {
        this.model = currentModel;
        this.symbolVariant = symbolVariant;
        this.vertexBounds = vertexBounds;
        this.checkTitleVacancy = checkTitleVacancy 
                &&  model.getWorkflowState() != WorkflowState.DRAFT;
        this.view = view;
		// Create match list factory
        SearchMatchListFactory listFactory = ExtensionFramework
	        .getService(SearchMatchListFactory.class);
        if (listFactory == null)
        {
			DrawableIconFactory iconFactory = ExtensionFramework
				        .getService(DrawableIconFactory.class);
			listFactory = new SearchMatchListFactory(ExtensionFramework
		        .getStore(), iconFactory);
		    ExtensionFramework.registerService(
		        SearchMatchListFactory.class.getName(), listFactory, null);
        }
        factory = listFactory;
	}
    
    public Font getFont()
    {
        return font;
    }
    
    public Color getFontColor()
    {
        return fontColorEdited ? fontColor : null;
    }
    
    /**
     * Sets the guard flag first, because the editor's callbacks call execute, and a SwingWorker
     * runs doInBackground at most once. The dialog font keeps the configured font's style and
     * size, and the editor starts with empty text.
     */
    public void show()
	{
        showMethodIsCalled = true;

        // Use the dialog font instead of the international font in the editor
        Font defaultFont = RepositoryConfigurationManager.instance().getDefaultFont();
        if (ApplicationProfileManager.instance().isInternationalFont())
        {
            defaultFont = new Font(Font.DIALOG, defaultFont.getStyle(), defaultFont.getSize());
        }
		final SymbolBubbleEditor editor = new SymbolBubbleEditor(model, symbolVariant, "", factory, defaultFont, null, false)
        {
            @Override
			protected void onChange(final String newSymbolName, final Font font, final Color fontColor, 
				final Boolean translated, final boolean colorEdited)
            {
                ShowBubbleAndCreateSymbolWorker.this.newSymbolName = newSymbolName;
                ShowBubbleAndCreateSymbolWorker.this.font = font;
                ShowBubbleAndCreateSymbolWorker.this.fontColor = fontColor;
                ShowBubbleAndCreateSymbolWorker.this.fontColorEdited = colorEdited;

                ShowBubbleAndCreateSymbolWorker.this.execute();
            }

            @Override
            protected void onReplace(final long replaceWithId, final  Font font, final  Color fontColor, final
            		boolean colorEdited)
            {
                ShowBubbleAndCreateSymbolWorker.this.replaceWithId = replaceWithId;
                ShowBubbleAndCreateSymbolWorker.this.font = font;
                ShowBubbleAndCreateSymbolWorker.this.fontColor = fontColor;
                ShowBubbleAndCreateSymbolWorker.this.fontColorEdited = colorEdited;
                
                ShowBubbleAndCreateSymbolWorker.this.execute();
            }

            @Override
            protected void onCancel()
            {
                // Let the worker clean up after a cancelled input
                ShowBubbleAndCreateSymbolWorker.this.cancel();
            }

			@Override
	        protected boolean hasTranslationSupport()
	        {
	        	return false;
	        }
	        
			@Override
	        protected boolean isTranslated()
	        {
	        	return true;
	        }
        };
                
        // The vertex centre is in model coordinates; getViewPoint converts it to view coordinates
        // before the popup is placed.
        Point editorLocation = new Point(
            (int) vertexBounds.getCenterX(),
            (int) vertexBounds.getCenterY());
        // Adjust location according to zoom factor and pan offset
        editorLocation = view.getViewPoint(editorLocation);
        view.showPopup(editor, editorLocation);
	editor.setVisible(true);
        
    }    
    
    /**
     * Called if user cancels input.
     */
    public void cancel()
    {
    }    
    
    public boolean isCreateNewSymbol()
    {
        return newSymbolName != null;
    }

    public boolean isUseExistingSymbol()
    {
        return replaceWithId != -1;
    }
    
    @Override
    protected MTSymbol doInBackground() throws Exception
    {
    	if (!showMethodIsCalled)
    		throw new IllegalStateException("execute() can not be called directly, must use show()");
    		
        if (!isCreateNewSymbol() && !isUseExistingSymbol())
        {
            // User canceled editing so just cleanup.
            return null;
        }
                
        // Example: the user types "Order" and a symbol of the same type already has that name. OK
        // switches to that symbol by setting replaceWithId and clearing the name, NO keeps the new
        // name, and any other answer returns null.
        if (isCreateNewSymbol() && checkTitleVacancy)
        {
        	// Check for symbols with same name
        	MTSymbol withSameName = findFirstSymbolWithName(symbolVariant.getType(), newSymbolName);
  			if (withSameName != null)
 			{
		        final int response = askUserAboutDuplicateOnEDT(view);
		        // OK: use the existing symbol, NO: keep the new symbol anyway
		        if (response == JOptionPane.OK_OPTION)
		        {
		        	replaceWithId = withSameName.getID();
		        	newSymbolName = null;
		        } else if (response != JOptionPane.NO_OPTION)
		        {
                    // Cancel
		            return null;
		        }
 			}
        }
        
        final MTStore store = ExtensionFramework.getStore();
        final MTWorkspace workspace = store.getCurrentWorkspace();
        
        if (isCreateNewSymbol())
        {                       
            // A new random UUID identifies the symbol, and the same title is set for every current
            // language.
            final MTCompleteSymbol symbol = workspace.createSymbol(symbolVariant, 
        			UUID.randomUUID().toString());
                
            for (MTLanguage lang : store.getCurrentLanguages())
                symbol.setTitle(lang, newSymbolName);

            // Text symbols get their name as default description
            if(symbol.getVariant().getID().equals("TEXT"))
            {
                MTAttributeType descriptionType = null;
                List<MTAttributeType> types = store.getCurrentRepository().findAttributeTypes(symbol.getType());
                for (MTAttributeType type : types) 
                {
                    if(type.getUUID().equals(DEFAULT_DESCRIPTION_UUID))
                    {
                        descriptionType = type;
                        break;
                    }
                }
                if(descriptionType != null)
                {
                    MTAttribute attribute = symbol.getAttribute(descriptionType);
                
                    for (MTLanguage language : store.getCurrentLanguages())
                    {
                        attribute.setData(language, "<html><body><center>\n"
                            + "<p>" + StringEscapeUtils.escapeHtml4(newSymbolName) + "</p>\n</center></body></html>");
                    }
                }
            }
            
            // Saved before returning, so the result is already stored.
            symbol.save();
            return symbol;
        }
        else if (isUseExistingSymbol())
        {
            return store.getSymbolStore().findSymbol(replaceWithId);
        } 
        else
			throw new IllegalStateException("Neither new nor replace.");
    }

    /*
     * Shows the duplicate dialog on the EDT and returns the answer.
     */
    private int askUserAboutDuplicateOnEDT(final Component parent) throws
        InterruptedException, InvocationTargetException
    {
        final int[] answer = new int[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {

            @Override
            public void run()
            {
                answer[0] = DuplicateWarningDialog.showDialog(parent);
            }
        });
        return answer[0];
    }
     
    /**
     * Soft hyphens (U+00AD) are removed before searching by name in the current language. Returns
     * null when no IDs match; otherwise it returns the first queried symbol whose type ID equals
     * the given type's, in iterator order, or null if none does.
     */
    public static MTSymbol findFirstSymbolWithName(SymbolType type, String name)
    {
    	MTStore store = ExtensionFramework.getStore();
		
    	List<Long> symbols = store.getCurrentWorkspace()
    		.findSymbolsByName(name.replaceAll("\u00AD", ""), Arrays.asList(store.getCurrentLanguage()), true,
	        false);
    	
		if (symbols.isEmpty())
			return null; // No symbol with this name, exit early
		
		MTSymbolQuery query = store.getCurrentWorkspace().createQuery().
						symbols().select(symbols);
		
		// Return the first match of the requested type
		for(MTSymbol mtSymbol : query.execute().getIterator(MTSymbol.class))
		{
			if(mtSymbol.getType().getID().equals(type.getID()))
				return mtSymbol;
		}
		return null;
	}

}
