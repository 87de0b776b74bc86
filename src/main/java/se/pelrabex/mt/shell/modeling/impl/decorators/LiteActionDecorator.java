/*
 * Shows a small bar of clickable icons just below the vertex under the mouse in a modeling view,
 * one icon for each action that applies to that vertex: editing rich-text descriptions, showing
 * documents, opening breakdown models and starting a revision of a revision-locked symbol.
 * mouseMoved drives a three-state machine, and entering ACTIVE rebuilds the action list and a
 * HoverBar laid out from the vertex bounds. paint, mousePressed and getCursor pass through to the
 * HoverBar only while it is active. Revision creation and breakdown lookup run in SwingWorkers,
 * whose done methods then open a model or a popup.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.LanguageManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.mt.drawingboard.DrawingBoardActions;
import se.pelrabex.mt.shell.modeling.impl.BreakdownsPopup;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LiteActionDecorator implements ViewDecorator {

	/**
	 * Layout sizes used by HoverBar.calculateBounds; three actions give a bar 3*16+2*5+2*3 = 64
	 * wide and 16+2*3 = 22 tall.
	 */
	private final static int ICON_SIZE = 16;
	private final static int SPACE_FROM_SYMBOL =  5;
	private final static int SPACE_BETWEEN_ICONS = 5;
	private final static int PADDING = 3;

	private final DefaultModelingController controller;
	private final DefaultModelingView view;
	/**
	 * Union of the vertex bounds and the bar bounds; the bar stays ACTIVE while the pointer is
	 * inside it.
	 */
	private Rectangle hoverBounds;
	private MTCompleteVertex vertex;
	/**
	 * Bounds recorded in setVertex; in HIDDEN state the pointer must leave them before the bar can
	 * come back.
	 */
	private Rectangle vertexBounds;
	private HoverBar hoverBar;

	private QuickDrawDecorator quickDrawDecorator;

	/**
	 * INACTIVE means no bar, ACTIVE means the bar is shown, and HIDDEN means stopHover suppressed
	 * it until the pointer leaves the vertex.
	 */
	private enum State {
		INACTIVE, ACTIVE, HIDDEN;
	}

	private State state = State.INACTIVE;

	public LiteActionDecorator(DefaultModelingController controller, DefaultModelingView view) {
		this.controller = controller;
		this.view = view;
	}

	public void setQuickDrawDecorator(QuickDrawDecorator quickDrawDecorator) {
		this.quickDrawDecorator = quickDrawDecorator;
	}

	/**
	 * Returns only the bar's own rectangle, not the larger hoverBounds, or null when the vertex
	 * had no actions.
	 */
	public Rectangle getHoverBounds() {
		return hoverBar == null ? null : hoverBar.getBounds();
	}

	@Override
	public UUID getUUID() {
		return UUID.fromString("fa15492e-b582-455f-b59c-6d25ef905fb9");
	}

	@Override
	public String getName() {
		return LanguageManager.getInstance().getLanguageBundle().getString("ActionDecorator.name");
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(URLS.createURL("icon:o16/document_empty_right.png"));
	}

	@Override
	public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {
	}

	@Override
	public void setIconFactory(DrawableIconFactory iconFactory) {
	}

	@Override
	public void setModelingRules(List<ModelingRules> modelingRules) {
	}

	@Override
	public void paint(Graphics2D g) {
		// Works on a copy so composite and color changes made by the bar do not leak to the
		// caller's Graphics.
		g = (Graphics2D)	g.create();
		if (isActive()) {
			hoverBar.paint(g);
		}
		g.dispose();
	}

	@Override
	public boolean isActive() {
		// A vertex with no actions sets hoverBar to null, so the state can be ACTIVE while nothing
		// is drawn, clicked or given a cursor.
		return state == State.ACTIVE && hoverBar != null;
	}

	@Override
	public boolean isHovering(MTCompleteVertex vertex) {
		return isActive() && this.vertex == vertex;
	}

	@Override
	public void stopHover() {
		// Only ACTIVE turns into HIDDEN; an INACTIVE decorator just repaints.
		if (state == State.ACTIVE) {
			state = State.HIDDEN;
		}
		view.repaint();
	}

	@Override
	public boolean mousePressed(Point p) {
		if (isActive()) {
			return hoverBar.mousePressed(p);
		}
		return false;
	}

	@Override
	public void mouseReleased(Point p) {
	}

	@Override
	public boolean keyPressed(KeyEvent e) {
		return false;
	}

	@Override
	public void mouseMoved(Point p) {
		var v = findVertex(p);
		switch (state) {
		case INACTIVE:
			if (v != null) {
				setVertex(v);
				setState(State.ACTIVE);
			}
			break;
		case ACTIVE:
			// Switches vertex only while the pointer is still inside the current vertex. Otherwise
			// a move onto another vertex that stays inside hoverBounds, such as over the bar,
			// keeps the current bar so its icons remain reachable. Leaving hoverBounds, and not
			// being over the quick-draw bar of the same vertex, returns to INACTIVE; the next move
			// then picks up a new vertex.
			if (v != null && v != vertex && vertex.getBounds().contains(p)) {
				setVertex(v);
				setState(State.ACTIVE);
			} else if (!hoverBounds.contains(p) && (quickDrawDecorator  == null || !quickDrawDecorator.isHovering(vertex) || !quickDrawDecorator.getHoverBounds().contains(p))) {
				setState(State.INACTIVE);
			}
			break;
		case HIDDEN:
			// The bar does not reappear on this move; INACTIVE only arms it for the next move over
			// a vertex.
			if (!vertexBounds.contains(p)) {
				setState(State.INACTIVE);
			}
			break;
		default:
			break;
		}

		// Forwarded after the state update so the icon highlight follows the current pointer
		// position.
		if (isActive()) {
			hoverBar.mouseMoved(p);
		}
		view.repaint();
	}

	@Override
	public Cursor getCursor(Point p) {
		if (isActive()) {
			return hoverBar.getCursor(p);
		}
		return null;
	}

	private void setVertex(MTCompleteVertex vertex) {
		this.vertex = vertex;
		this.vertexBounds = vertex.getBounds();
		var actions = createActions(vertex);
		// Rectangle.add grows this to the union with the bar, which also covers the
		// SPACE_FROM_SYMBOL gap, so the pointer can move down onto the bar without deactivating
		// it.
		hoverBounds = vertex.getBounds();
		if (actions.isEmpty()) {
			hoverBar = null;
		} else {
			hoverBar = new HoverBar(actions);
			hoverBounds.add(hoverBar.getBounds());
		}
	}

	private void setState(State state) {
		this.state = state;
		this.view.repaint();
	} 

	private MTCompleteVertex findVertex(Point p) {
		return controller.getModel().getVertex(p, false, new ArrayList<>());
	}

	/**
	 * The order of the checks fixes the left-to-right order of the icons: description, documents,
	 * breakdowns, revision.
	 */
	private List<HoverAction> createActions(final MTCompleteVertex vertex) {
		var actions = new ArrayList<HoverAction>();
		if (hasDescriptions(vertex)) {
			var action = new HoverAction() {
				@Override
				public void actionPerformed(ActionEvent e, Point p) {
					// Every registered DrawingBoardActions provider is called; the click point is
					// converted with getViewPoint before it is passed on.
					for (ModelingActionProvider provider : ExtensionFramework.getServices(ModelingActionProvider.class)) {
						if (provider instanceof DrawingBoardActions drawingBoardActions) {
							drawingBoardActions.editDescription(vertex, view.getViewComponent(), view.getViewPoint(p));
						}
					}
				}
			};
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:o16/text.png")));
			actions.add(action);
		}
		if (hasDocuments(vertex)) {
			var action = new HoverAction() {
				@Override
				public void actionPerformed(ActionEvent e, Point p) {
					for (ModelingActionProvider provider : ExtensionFramework.getServices(ModelingActionProvider.class)) {
						if (provider instanceof DrawingBoardActions drawingBoardActions) {
							drawingBoardActions.showDocuments(vertex, view.getViewComponent(), view.getViewPoint(p));
						}
					}
				}
			};
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:o16/document_empty.png")));
			actions.add(action);
		}
		if (hasBreakdowns(vertex)) {
			var action = new HoverAction() {
				@Override
				public void actionPerformed(ActionEvent e, Point p) {
					new BreakdownWorker(vertex, p).execute();
				}
			};
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:o16/nav_down.png")));
			actions.add(action);
		}

		// Checks the vertex's own model here, while editLockedSymbol checks again against the
		// controller's model when clicked.
		if (vertex.getSymbol().isRevisionLocked() && vertex.getModel().getEditState().isEditable()) {
			var action = new HoverAction() {
				@Override
				public void actionPerformed(ActionEvent e, Point p) {
					editLockedSymbol(vertex);
				}

			};
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:o16/wf_small_maintenance.png")));
			actions.add(action);
		}
		return actions;
	}
	
	public void editLockedSymbol(MTCompleteVertex vertex) {
		if (vertex.getSymbol().isRevisionLocked() && controller.getModel().getEditState().isEditable()) {
			// Busy is cleared first thing in done, before get(), so it is reset even when the
			// background step fails.
			controller.getShell().setBusy(true);
			new SwingWorker<MTRevisionOperation, Void>() {

				@Override
				protected MTRevisionOperation doInBackground() throws Exception {
					MTRevisionOperation op = vertex.getSymbol().createRevision();
					// Nothing to choose from, so the revision can be performed directly
					if (op.hasLocks() && op.getModels().isEmpty()) {
						// Performed on the worker thread; returning null tells done that no popup
						// is needed.
						op.performOperation("");
						return null;
					}
					return op;
				}

				@Override
				protected void done() {
					try {
						controller.getShell().setBusy(false);
						MTRevisionOperation op = get();
						if (op != null) {
							var ui = new ActionDecorator.RevisionTransitionPopup((Window)view.getTopLevelAncestor(), vertex.getSymbol(), op);
							// The popup is anchored at the center of the vertex, converted to view
							// coordinates.
							var p = view.getViewPoint(new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY()));
							ui.show(view.getViewComponent(), p.x, p.y);
						}
					} catch (InterruptedException | ExecutionException e) {
						// Failures from doInBackground surface on the event thread as an unchecked
						// exception.
						throw new RuntimeException(e);
					}
				}
			}.execute();
		}
	}

	private boolean hasDescriptions(MTCompleteVertex vertex) {
		// True when at least one attribute's type has the rich-text data type.
		return !vertex.getSymbol().getAttributes(attr -> {
			return attr.getType().getDataType().equals("se.pelrabex.rich.text");
		}).isEmpty();
	}

	private boolean hasDocuments(MTCompleteVertex vertex) {
		// Returns on the first provider that has documents; only if none has any are the connected
		// document IDs checked.
		for (var provider : vertex.getSymbol().getExtensionDocumentProviders()) {
			if (!vertex.getSymbol().getExtensionDocuments(provider).isEmpty()) {
				return true;
			}
		}
		return !vertex.getSymbol().getConnectedDocumentIDs().isEmpty();
	}

	private boolean hasBreakdowns(MTCompleteVertex vertex) {
		// Breakdown symbols themselves never get the breakdown icon.
		if (vertex.isBreakdownSymbol()) {
			return false;
		}
		var ids = vertex.getSymbol().getBreakdownUUIDs();
		// A single breakdown pointing to the current model does not count
		if (ids.size() == 1) {
			// Example: IDs {current model} give false, {other model} gives true, and {current,
			// other} reach the else branch and give true.
			return !ids.iterator().next().equals(vertex.getModel().getUUID());
		} else {
			return !ids.isEmpty(); 
		}
	}

	/**
	 * Clicks from the bar use the two-argument form with the click point; the plain form passes a
	 * null point.
	 */
	private static abstract class HoverAction extends AbstractAction {
		public abstract void actionPerformed(ActionEvent e, Point p);
		@Override
		public void actionPerformed(ActionEvent e) {
			actionPerformed(e, null);
		}
	}

	private class HoverBar {

		private Rectangle bounds;
		private Point mouseMovePoint = new Point(0, 0);
		private List<HoverAction> actions;
		/**
		 * The icon cells are spaced 21 apart and are 16 wide, so they never overlap and HashMap
		 * iteration order does not change which action a point hits.
		 */
		private Map<Rectangle, HoverAction> actionMap = new HashMap<>();

		public HoverBar(List<HoverAction> actions) {
			this.actions = actions;
			calculateBounds();
		}

		public Rectangle getBounds() {
			return bounds;
		}

		public void paint(Graphics2D g) {
			var oldComposite = g.getComposite();
			g.setComposite(getDefaultComposite());
			var outline = new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 4, 4);
			g.setColor(new Color(240, 240,240));
			g.fill(outline);
			for (var entry : actionMap.entrySet()) {
				var r = entry.getKey();
				var action = entry.getValue();
				var icon = (Icon) action.getValue(Action.SMALL_ICON);
				if (icon != null) {
					// The icon under the pointer is drawn fully opaque and the others at 0.7
					// alpha.
					g.setComposite(getIconComposite(r));
					// Centers the icon in its 16x16 cell; a 16-pixel icon lands exactly at r.x,
					// r.y.
					var x = r.x + (r.width - icon.getIconWidth()) / 2;
					var y = r.y + (r.height - icon.getIconHeight()) / 2;
					icon.paintIcon(null, g, x, y);
				}
			}
			// Resets alpha so the border is not drawn with the last icon's 0.7 composite.
			g.setComposite(getDefaultComposite());
			g.setColor(new Color(220, 220,220));
			g.draw(outline);
			g.setComposite(oldComposite);
		}

		public void mouseMoved(Point p) {
			mouseMovePoint = p;
		}

		public boolean mousePressed(Point p) {
			for (var entry : actionMap.entrySet()) {
				if (entry.getKey().contains(p)) {
					// The first cell containing p fires; returning true tells the caller the press
					// was consumed.
					entry.getValue().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null), p);
					return true;
				}
			}	
			return false;
		}

		public Cursor getCursor(Point p) {
			for (var entry : actionMap.entrySet()) {
				if (entry.getKey().contains(p)) {
					return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
				}
			}	
			return null;
		}

		private void calculateBounds() {
			// Never called with an empty list, since setVertex only builds a HoverBar for a
			// non-empty one; one action gives a length of 16.
			var length = actions.size() * ICON_SIZE + (actions.size()-1) * SPACE_BETWEEN_ICONS;

			var vertexBox = vertex.getBounds();

			// Bar is centered horizontally just below the vertex
			bounds = new Rectangle(vertexBox.x + ((vertexBox.width - length) / 2) - PADDING , vertexBox.y + vertexBox.height + SPACE_FROM_SYMBOL, length + PADDING*2, ICON_SIZE + PADDING*2);
			// Example: vertex x=100, width=80 and two actions give length 37, bar x = 100+21-3 =
			// 118, width 43, and icon cells at x = 121 and 142.
			for (int i = 0; i < actions.size(); i++) {
				var x = bounds.x + PADDING + (i * (ICON_SIZE+SPACE_BETWEEN_ICONS));
				var y = bounds.y + PADDING;
				actionMap.put(new Rectangle(x, y, ICON_SIZE, ICON_SIZE), actions.get(i));
			}
		}

		private Composite getDefaultComposite()	{
			return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
		}

		private Composite getIconComposite(Rectangle rect)	{
			if (rect.contains(mouseMovePoint)) {
				return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
			} else {
				return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
			}
		}
	}

	/**
	 * Loads the breakdown model headers off the event thread, then opens one directly or offers
	 * several in a popup.
	 */
	private class BreakdownWorker extends SwingWorker<List<MTModelHeader>, Void> {
		private Point p;
		private MTCompleteVertex vertex;
		private MTCompleteEdge edge;

		public BreakdownWorker(MTCompleteVertex vertex, Point p) {
			this.vertex = vertex;
			this.p = p;
		}

		public BreakdownWorker(MTCompleteEdge edge, Point p) {
			this.edge = edge;
			this.p = p;
		}

		@Override
		protected List<MTModelHeader> doInBackground() throws Exception {
			if (vertex != null) {
				return vertex.getSymbol().findBreakdownHeaders();
			} else if (edge != null) {
				return edge.findBreakdownHeaders();
			} else {
				return new ArrayList<>();
			}
		}

		@Override
		protected void done() {
			try {
				var models = get();
				// The current model is dropped from the list, so one remaining model opens
				// directly, several open BreakdownsPopup at the click point, and none does
				// nothing.
				models.remove(vertex.getModel());
				if (models.size() == 1) {
					controller.getShell().open(models.get(0));
				} else if (models.size() > 1) {
					view.showPopup(new BreakdownsPopup(controller.getShell(), models), view.getViewPoint(p));
				}
			} catch (Exception ex) {
				// Any failure, including one from doInBackground, is rethrown unchecked on the
				// event thread.
				throw new RuntimeException(ex);
			}
		}
	}
}
