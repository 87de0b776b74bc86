/*
 * Hands OSGi services to the Swing shell: each public setter passes the services of one extension
 * type to the shell or to its shell actions, and two trackers follow RendererService and
 * SelectionListener registrations as they come and go. Every handoff is wrapped in a Runnable that
 * runs at once when already on the event dispatch thread and is otherwise queued with invokeLater,
 * so this class calls the shell only on that thread. The constructor wires the setters to an
 * OsgiServiceBinder by method name and opens the selection listener tracker, while renderer
 * tracking starts only when the caller calls open() on this object.
 */
package se.pelrabex.mt.osgi;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.SelectionListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

/**
 * Acts as its own tracker customizer for RendererService, while the nested
 * SelectionListenerTracker handles selection listeners; the shell is shared by both.
 */
public class ShellInjector extends ServiceTracker {

    /**
     * The anonymous tasks read this field when they run on the event dispatch thread, not when
     * they are created.
     */
    private ShellImpl shell;
    private SelectionListenerTracker selectionListenerTracker;
    /**
     * Used by addingService and removedService to obtain and release each renderer service object.
     */
    private final BundleContext context;
    
    public ShellInjector( BundleContext context, ShellImpl shell ) {
        // No filter and no customizer object are given, so ServiceTracker calls the overridden
        // addingService and removedService of this class.
        super( context, RendererService.class.getName(), null );
        OsgiServiceBinder serviceBinder = new OsgiServiceBinder( context );
        this.shell = shell;
        this.context = context;
        // Opened here, before any binding, so selection listeners reach the shell from
        // construction on; close() closes it again.
        this.selectionListenerTracker = new SelectionListenerTracker( context,
                SelectionListener.class.getName() );
        selectionListenerTracker.open();
        
        // Bind services
        serviceBinder.bind( this, "setConfigAdmin", 
                ServiceFilter.forInterface( ConfigurationAdmin.class.getName() ) );
        // Bindings name the public setters only by string, so renaming a setter means renaming it
        // here as well; some setters take an array of services and others a single service.
        serviceBinder.bind( this, "setModelExtensions", 
                ServiceFilter.forInterface( ModelExtension.class.getName() ) );
        serviceBinder.bind( this, "setEditorFactories", 
                ServiceFilter.forInterface( EditorFactory.class.getName() ) );
        serviceBinder.bind( this, "setWidgetFactory", 
                ServiceFilter.forInterface( WidgetFactory.class.getName() ) );
        serviceBinder.bind( this, "setDrawableIconFactory", 
                ServiceFilter.forInterface( DrawableIconFactory.class.getName() ) );
        serviceBinder.bind( this, "setExportServices", 
                ServiceFilter.forInterface( ExportService.class.getName() ) );
        serviceBinder.bind( this, "setImportServices", 
                ServiceFilter.forInterface( ImportService.class.getName() ) );
        serviceBinder.bind( this, "setHelpActionProviders", 
                ServiceFilter.forInterface( HelpActionProvider.class.getName() ) );
        serviceBinder.bind( this, "setEdgeRouters", 
                ServiceFilter.forInterface( EdgeRouter.class.getName() ) ); 
        serviceBinder.bind( this, "setDrawableFactories", 
                ServiceFilter.forInterface( DrawableFactory.class.getName() ) );
        serviceBinder.bind( this, "setModelingRules", 
                ServiceFilter.forInterface( ModelingRules.class.getName() ) );
        serviceBinder.bind( this, "setModelDecorators", 
                ServiceFilter.forInterface( ModelDecorator.class.getName() ) );
        serviceBinder.bind( this, "setValidatorServices", 
                ServiceFilter.forInterface( ValidatorService.class.getName() ) );
        serviceBinder.bind( this, "setModelingLookAndFeels",
                ServiceFilter.forInterface( ModelingLookAndFeel.class.getName() ) );
        serviceBinder.bind( this, "setAttributePresenters", 
                ServiceFilter.forInterface( AttributePresenter.class.getName() ) );
        serviceBinder.bind( this, "setAttributeEditors", 
                ServiceFilter.forInterface( AttributeEditor.class.getName() ) );
        serviceBinder.bind( this, "setAttributeDataTypes",
                ServiceFilter.forInterface( AttributeDataType.class.getName() ) );
        serviceBinder.bind( this, "setAttributeAggregators",
                ServiceFilter.forInterface( AttributeAggregator.class.getName() ) );
        serviceBinder.bind( this, "setActionProviders",
                ServiceFilter.forInterface( ModelingActionProvider.class.getName() ) );
        serviceBinder.bind( this, "setShellActions", 
                ServiceFilter.forInterface( ShellAction.class.getName() ) );
        serviceBinder.bind( this, "setStore", 
                ServiceFilter.forInterface( MTStore.class.getName() ) );
        serviceBinder.bind( this, "setMessageService", 
                ServiceFilter.forInterface( MessageService.class.getName() ) );
        serviceBinder.bind( this, "setModelListeners",
                ServiceFilter.forInterface( ModelListener.class.getName() ) );
    }

    @Override
    public synchronized void close() {
        // The nested tracker is closed first, then super.close() stops renderer tracking, which
        // passes each still tracked renderer to removedService.
        this.selectionListenerTracker.close();
        super.close();
    }
    
    public void setConfigAdmin( 
            final ConfigurationAdmin configAdmin ) {
        // Calls made before ExtensionFramework reports it has started are dropped, not deferred;
        // every setter except setModelListeners, setStore and setMessageService has this guard.
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    shell.setConfigurationAdmin( configAdmin );
                }
            };
            
            // On the event dispatch thread the task runs synchronously, so the shell is updated
            // before this method returns; from any other thread it is queued and runs later, after
            // tasks queued before it.
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }
    }
    
    public void setEdgeRouters( final EdgeRouter[] routers ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Arrays.asList wraps the given array without copying, so the list the shell
                    // receives is backed by that array.
                    shell.setEdgeRouters( Arrays.asList( routers ) );
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }
    }
    
    public void setDrawableFactories( 
            final DrawableFactory[] factories ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Same pattern as setEdgeRouters: guarded by the started check and handed over
                    // as a list view of the array.
                    shell.setDrawableFactories( Arrays.asList( factories ) );
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }        
    }
    
    public void setModelingLookAndFeels( final ModelingLookAndFeel[] lafs ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Look-and-feel services go to the shell as a list view over the array passed
                    // in this call.
                    shell.setModelingLookAndFeels( Arrays.asList( lafs ) );
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }
    }

    /**
     * Unlike most setters this one has no started check, so model listeners reach the shell even
     * before the extension framework has started.
     */
    public void setModelListeners( final ModelListener[] listeners ) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                shell.setModelListeners( Arrays.asList( listeners ) );
            }
        };

        if( SwingUtilities.isEventDispatchThread() )
            task.run();
        else
            SwingUtilities.invokeLater( task );
    }
    
    public void setActionProviders( final ModelingActionProvider[] actionProviders ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The same providers go both to the shell and to its shell actions, each as
                    // its own list view over the one array.
                    shell.setActionProviders( Arrays.asList( actionProviders ) );
                    // getShellActions is called when the task runs, so it uses the shell actions
                    // present at that moment.
                    shell.getShellActions().setActionProviders( Arrays.asList( actionProviders ) );
                }
            };

            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }        
    }

    public void setModelingRules(final ModelingRules[] rules ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Modeling rules are wrapped as a list like the other array setters.
                    shell.setModelingRules( Arrays.asList( rules ) );
                }
            };

            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }
    }
    
    public void setModelDecorators( final ModelDecorator[] decorators ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Decorators are wrapped as a list like the other array setters.
                    shell.setModelDecorators( Arrays.asList( decorators ) );
                }
            };

            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }
    }
    
    public void setWidgetFactory( final WidgetFactory factory ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // A single factory is passed through unchanged; this setter and
                    // setDrawableIconFactory take one service rather than an array.
                    shell.setWidgetFactory( factory );
                }
            };

            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );                            
        }
    }

    public void setDrawableIconFactory( final DrawableIconFactory factory ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The single icon factory is passed through unchanged.
                    shell.setDrawableIconFactory( factory );
                }
            };

            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );                            
        }
    }
    
    public void setEditorFactories( final EditorFactory[] facts ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Editor factories are wrapped as a list like the other array setters.
                    shell.setEditorFactories( Arrays.asList( facts ) );
                }
            };

            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
            }
    }

    public void setModelExtensions( final ModelExtension[] exts ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The array itself is passed on, not a list, so the shell receives the same
                    // array instance this method was given.
                    shell.setModelExtensions( exts );                            
                }
            };

            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );                            
        }
    }

    public void setAttributePresenters( final AttributePresenter[] presenters ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    // Like setModelExtensions, the attribute setters pass their arrays straight to
                    // the shell.
                    shell.setAttributePresenters( presenters );
                }
            };

            if( SwingUtilities.isEventDispatchThread() ) {
                task.run();
            } else {
                SwingUtilities.invokeLater( task );
            }
        }
    }

    public void setAttributeEditors( final AttributeEditor[] editors ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    // Editors are passed as the array received, not wrapped in a list.
                    shell.setAttributeEditors( editors );
                }
            };

            if( SwingUtilities.isEventDispatchThread() ) {
                task.run();
            } else {
                SwingUtilities.invokeLater( task );
            }
        }        
    }
    
    public void setAttributeDataTypes( final AttributeDataType[] dataTypes ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    // Data types are passed as the array received, not wrapped in a list.
                    shell.setAttributeDataTypes( dataTypes );
                }
            };

            if( SwingUtilities.isEventDispatchThread() ) {
                task.run();
            } else {
                SwingUtilities.invokeLater( task );
            }
        }
    }

    public void setAttributeAggregators( final AttributeAggregator[] aggregators ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    // Aggregators are passed as the array received, not wrapped in a list.
                    shell.setAttributeAggregators( aggregators );
                }
            };

            if( SwingUtilities.isEventDispatchThread() ) {
                task.run();
            } else {
                SwingUtilities.invokeLater( task );
            }
        }
    }
    
    public void setExportServices( final ExportService[] services ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Export services go to the shell actions rather than to the shell itself, as
                    // do validator, import, help and shell action services below.
                    shell.getShellActions().setExportServices( Arrays.asList( services ) );
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }
    }
    
    public void setValidatorServices( final ValidatorService[] services ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Validators reach the shell actions as a list view over the array.
                    shell.getShellActions().setValidatorServices( Arrays.asList( services ) );
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }       
    }
    
    public void setImportServices( final ImportService[] services ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Import services reach the shell actions as a list view over the array.
                    shell.getShellActions().setImportServices( Arrays.asList( services ) );
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }             
    }
    
    public void setHelpActionProviders( final HelpActionProvider[] services ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The help providers are set on the shell actions through setHelpProviders.
                    shell.getShellActions().setHelpProviders( Arrays.asList( services ) );
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }             
    }
    
    public void setShellActions( final ShellAction[] services ) {
        if( ExtensionFramework.isStarted() ) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Shell actions are handed to the shell actions object of the shell, which is
                    // looked up when the task runs.
                    shell.getShellActions().setShellActions( Arrays.asList( services ) );
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
        }
    }
    
    /**
     * No started check here, so the store reaches the shell whenever it is bound.
     */
    public void setStore( final MTStore store ) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                shell.setStore( store );
            }
        };
        
        if( SwingUtilities.isEventDispatchThread() )
            task.run();
        else
            SwingUtilities.invokeLater( task );
    }
    
    /**
     * No started check here either, so the message service is handed over whenever it is bound.
     */
    public void setMessageService( final MessageService messageService ) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                shell.setMessageService( messageService );
            }
        };
        
        if( SwingUtilities.isEventDispatchThread() )
            task.run();
        else
            SwingUtilities.invokeLater( task );        
    }
    
    @Override
    public Object addingService( ServiceReference reference ) {
        // context.getService takes a use of the service that the ungetService in removedService
        // gives back; the cast holds because this tracker was created for the RendererService
        // class name.
        final RendererService renderer = (RendererService)context.getService( reference );
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Each newly tracked renderer becomes the shell's renderer, so with several
                // registered the one added last is in use.
                shell.setRendererService( renderer );
            }
        };
        
        if( SwingUtilities.isEventDispatchThread() ) {
            task.run();
        } else {
            SwingUtilities.invokeLater( task );
        }
        
        // Returning a non-null object makes the tracker keep this registration and hand the same
        // object back to removedService.
        return renderer;
    }

    @Override
    public void removedService( ServiceReference reference, Object service ) {
        // A renderer still tracked takes the removed one's place; without one the shell has none.
        final RendererService next = (RendererService)getService();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                shell.setRendererService( next );
            }
        };

        if( SwingUtilities.isEventDispatchThread() ) {
            task.run();
        } else {
            SwingUtilities.invokeLater( task );
        }
        // Gives back the use taken in addingService for this reference.
        context.ungetService( reference );
    }
    
    /**
     * Tracks SelectionListener services, adding each to the shell on arrival and removing it on
     * departure; it is opened in the constructor of the outer class and closed in its close().
     */
    private class SelectionListenerTracker extends ServiceTracker {
        
        public SelectionListenerTracker( BundleContext ctx, String clazz ) {
            super( ctx, clazz, null );
        }
        
        @Override
        public Object addingService( ServiceReference reference ) {
            // The use taken here is given back by ungetService in removedService below.
            final SelectionListener listener = 
                    (SelectionListener)context.getService( reference );
            
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    shell.addSelectionListener( listener );
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
            
            // Returning the listener keeps the registration tracked and makes this same object the
            // service argument of removedService.
            return listener;
        }

        @Override
        public void removedService( ServiceReference reference, Object service ) {
            // service is the object returned by addingService, so the same listener instance that
            // was added is removed from the shell.
            final SelectionListener listener = (SelectionListener)service;
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    shell.removeSelectionListener( listener );
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                task.run();
            else
                SwingUtilities.invokeLater( task );
            // Gives back the use of the listener service taken in addingService.
            context.ungetService( reference );
        }
    }   
}
