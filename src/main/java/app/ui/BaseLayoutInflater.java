/*
 * Parses layout XML by hand to build view trees, handling the requestFocus, tag, include and merge
 * elements itself, while subclasses supply the top-level inflate and the per-tag view creation.
 * The public inflate overloads record the layout id in inflatingLayoutId and delegate to the
 * abstract five-argument inflate. parseChildren walks one element's children, builds each view
 * through createViewFromTag and createViewImpl, and recurses through inflateChildren. onCreateView
 * and tryCreateView map tag names to classes across several package prefixes, keeping constructors
 * in a static cache and filter decisions per instance. Argument buffers and tempTypedValue are
 * reused between calls with no synchronisation.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewWrapper;

import com.lanvobex.audioplayer.unlock.R;
import com.lanvobex.widget.base.BasePowerWidgetApplication;
import com.lanvobex.widget.base.LoadableBehavior;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Inflater that parses layout XML itself; subclasses supply inflate and createViewImpl.
 */
public abstract class BaseLayoutInflater extends LayoutInflater{
	/**
	 * Set on the InflateExceptions built here so they carry no frames of their own. The wrapped
	 * cause keeps the real trace.
	 */
	public static final StackTraceElement[] emptyStackTrace = new StackTraceElement[] {};

	/**
	 * onCreateView tries these in array order for tag names that are not fully qualified.
	 */
	public static final String[] widgetPackagePrefixes = new String[] {
			"com.lanvobex.widget.base.",
			"android.widget.",
			"android.view.",
			"android.app.",
			"android.webkit."
	};

	/**
	 * Static, so every instance shares it. It is keyed by the bare tag name, not prefix plus name,
	 * so the first class found for a name serves every later lookup of that name.
	 */
	public static final ConstructorCache constructorCache = new ConstructorCache( 51 );

	/**
	 * Public constructor shape looked up on each view class; a class without it falls back to the
	 * framework's createView.
	 */
	public static final Class[] constructorSignature = new Class[] {
			Context.class,
			AttributeSet.class
	};

	public static final int[] themeAttrs = {
			android.R.attr.theme
	};

	/**
	 * Codes for the special element names; parseChildren uses -1 for an ordinary view element.
	 */
	private static final int TAG_TAG = 0;
	private static final int TAG_MERGE = 1;
	private static final int TAG_REQUEST_FOCUS = 2;
	private static final int TAG_INCLUDE = 3;

	private static final String TAG_merge = "merge";
	private static final String TAG_include = "include";
	private static final String TAG_requestFocus = "requestFocus";
	private static final String TAG_tag = "tag";

	private static final String ATTR_LAYOUT = "layout";

	/** Indexes: 0 - theme, 1 - layout, 2 - optional. */
	public static final int[] includeAttrs = {
			android.R.attr.theme,
			android.R.attr.layout,
			R.attr.optional
	};

	/**
	 * Resource id 0 means "no layout". It marks inflation from a raw parser and an include whose
	 * layout could not be resolved.
	 */
	private static final int LAYOUT_RES_NULL = 0;
	/** Position meaning "append to the end of the parent". */
	private static final int LAYOUT_POS_LAST = -1;

	/**
	 * Consulted once per class name, with results kept in filterCache.
	 */
	public LayoutInflater.Filter filter;

	/** Class name => whether the filter allowed it. */
	public HashMap filterCache;

	/**
	 * Two-slot array [context, attrs] passed to reflected constructors. tryCreateView overwrites
	 * slot 1 per view and reads slot 0 as the context for a ViewStub's inflater.
	 */
	public final Object[] constructorArgsBuffer = new Object[2];
	/**
	 * Argument array used only on the framework fallback path. It is taken lazily from
	 * LayoutInflater's own field below API 29, or allocated.
	 */
	public Object[] constructorArgs;
	public final Context context;

	/**
	 * When true, parseInclude tries to resolve a layout that the styled attributes did not give,
	 * first from the raw attribute and then through the theme. It is false from the Context
	 * constructor and copied by the cloning constructor.
	 */
	public final boolean resolveIncludeLayouts;

	public LayoutInflater.Factory2 factory2;

	/**
	 * Scratch value for theme lookups, created on first need.
	 */
	public TypedValue tempTypedValue;

	/**
	 * Id of the layout resource being inflated, or LAYOUT_RES_NULL when inflation starts from a
	 * caller's parser.
	 */
	public int inflatingLayoutId;

	public BaseLayoutInflater( Context context ) {
		super( context );
		this.context = context;
		this.resolveIncludeLayouts = false;
	}

	/**
	 * The original must be a BaseLayoutInflater, because the casts throw ClassCastException
	 * otherwise. setFilter gives the copy a fresh filterCache, so the two instances never share
	 * filter decisions.
	 */
	public BaseLayoutInflater( LayoutInflater original, Context newContext ) {
		super( original, newContext );

		this.resolveIncludeLayouts = ( ( BaseLayoutInflater )original ).resolveIncludeLayouts;
		this.factory2 = ( ( BaseLayoutInflater )original ).factory2;
		this.context = newContext;

		setFilter( original.getFilter() );
	}

	@Override
	public final View inflate( int layoutResource, ViewGroup root ) {
		// As with the framework, attachToRoot defaults to true only when a root is given.
		return inflate( layoutResource, root, root != null );
	}

	@Override
	public final View inflate( XmlPullParser parser, ViewGroup root ) {
		// The parser is not tied to a layout resource, so no id is recorded.
		inflatingLayoutId = LAYOUT_RES_NULL;
		return inflate( parser, root, root != null, LAYOUT_POS_LAST, null );
	}

	@Override
	public final View inflate( int layoutResource, ViewGroup root, boolean attachToRoot ) {
		final Resources res = getContext().getResources();
		// Set before parsing so the subclass inflate can read it during the call.
		this.inflatingLayoutId = layoutResource;
		final XmlResourceParser parser = res.getLayout( layoutResource );
		try {
			return inflate( parser, root, attachToRoot, LAYOUT_POS_LAST, null );
		} finally {
			// Closed on every path, including when inflation throws.
			parser.close();
		}
	}

	@Override
	public final View inflate( XmlPullParser parser, ViewGroup root, boolean attachToRoot ) {
		inflatingLayoutId = LAYOUT_RES_NULL;
		return inflate( parser, root, attachToRoot, LAYOUT_POS_LAST, null );
	}

	/**
	 * Every overload here passes LAYOUT_POS_LAST as the fourth argument.
	 */
	public abstract View inflate( XmlPullParser parser, ViewGroup root, boolean attachToRoot, int viewMode, LoadableBehavior loadableSubViews );

	/**
	 * Skips the current tag together with all of its children.
	 */
	public static final void skipSubtree( XmlPullParser parser ) throws IOException, XmlPullParserException {
		// Records the depth of the current start tag. The loop stops at the END_TAG at that same
		// depth, or at end of document. For example, on a tag at depth 3 with one child, the
		// child's END_TAG is at depth 4, so skipping continues.
		final int depth = parser.getDepth();
		int type;
		while( ( ( type = parser.next() ) != XmlPullParser.END_TAG || parser.getDepth() > depth ) && type != XmlPullParser.END_DOCUMENT ) {
			// Empty.
		}
	}

	public void inflateChildren( XmlPullParser parser, View parent, AttributeSet attrs, Object viewMode, LoadableBehavior loadableSubViews ) {
		// Nested children always append (LAYOUT_POS_LAST), and finishInflate is true so parent
		// gets onFinishInflate once its children are in.
		parseChildren( parser, parent, LAYOUT_POS_LAST, parent.getContext(), attrs, true, viewMode, loadableSubViews );
	}

	/**
	 * pos is the index for the first child, and each later child takes the next slot. With pos 2,
	 * three views land at 2, 3 and 4; with LAYOUT_POS_LAST they append.
	 */
	public final void parseChildren( XmlPullParser parser,
			View parent,
			final int pos,
			Context context,
			AttributeSet attrs,
			boolean finishInflate,
			Object viewMode,
			LoadableBehavior loadableSubViews ) {
		try {
			final int depth = parser.getDepth();
			int type;
			int nextPos = pos;

			while( ( ( type = parser.next() ) != XmlPullParser.END_TAG || parser.getDepth() > depth ) && type != XmlPullParser.END_DOCUMENT ) {
				// Text, comments and end tags of children need no action; only start tags are
				// handled.
				if( type != XmlPullParser.START_TAG ) {
					continue;
				}

				final String name = parser.getName();
				int nameTag = -1;

				switch ( name ) {
					case TAG_requestFocus:
						nameTag = TAG_REQUEST_FOCUS;
						break;
					case TAG_tag:
						nameTag = TAG_TAG;
						break;
					case TAG_include:
						nameTag = TAG_INCLUDE;
						break;
					case TAG_merge:
						nameTag = TAG_MERGE;
						break;
				}

				if( nameTag == TAG_REQUEST_FOCUS ) {
					parent.requestFocus();
					skipSubtree( parser );
				} else if( nameTag == TAG_TAG ) {
					parseTag( parent, attrs );
					skipSubtree( parser );
				} else if( nameTag == TAG_INCLUDE ) {
					// Depth 0 means the parser is outside any element.
					if( parser.getDepth() == 0 ) {
						throw new InflateException( "<include /> cannot be the root element" );
					}

					if( parent instanceof ViewGroup ) {
						// The count before and after the include shows how many views it added.
						// For example, a merge of three views at nextPos 1 moves nextPos to 4.
						final int childCount = ( ( ViewGroup )parent ).getChildCount();
						parseInclude( parser, context, ( ViewGroup )parent, attrs, nextPos, viewMode, loadableSubViews );
						// An explicit position moves past the included views, as for any child.
						if( nextPos != LAYOUT_POS_LAST ) {
							nextPos += ( ( ViewGroup )parent ).getChildCount() - childCount;
						}
					} else {
						throw new InflateException( "<include /> can only be used inside of a ViewGroup" );
					}

					skipSubtree( parser );

				} else if( nameTag == TAG_MERGE ) {
					throw new InflateException( "<merge /> must be the root element" );
				} else {
					// ignoreThemeAttr is false, so a theme attribute on this element wraps the
					// context for the view.
					final View view = createViewFromTag( parent, nextPos, name, context, parser, attrs, false, viewMode );
					if( view != null ) {
						if( parent instanceof ViewGroup ) {
							final ViewGroup group = ( ViewGroup )parent;
							// attrs is read for each child in turn, so it reflects the parser's
							// current tag. The params must be built before inflateChildren moves
							// the parser into the child's subtree.
							final ViewGroup.LayoutParams params = group.generateLayoutParams( attrs );
							// Children are parsed before addView, so the view is complete when it
							// joins the parent.
							inflateChildren( parser, view, attrs, viewMode, loadableSubViews );
							group.addView( view, nextPos, params );
							if( loadableSubViews != null ) {
								loadableSubViews.addMergedView( view, group );
							}
						}

						// The position advances only when a view was made; a null view takes no
						// slot.
						if( nextPos != LAYOUT_POS_LAST ) {
							nextPos += 1;
						}
					}
				}
			}

			// Merge contents from an include pass false here, so the parent's onFinishInflate
			// comes only from its own inflateChildren call.
			if( finishInflate ) {
				ViewWrapper.callOnFinishInflate( parent );
			}
		} catch( IOException | XmlPullParserException e ) {
			// rethrowUnchecked always throws; the throw keyword only satisfies the compiler.
			throw rethrowUnchecked( e );
		}
	}

	protected void parseTag( View parent, AttributeSet attrs ) {
		// Index 1 holds the key id (0 when absent) and index 0 holds the value text.
		final TypedArray a = parent.getContext().obtainStyledAttributes( attrs, LayoutStyleables.Tag );
		final int key = a.getResourceId( 1, 0 );
		final CharSequence value = a.getText( 0 );
		parent.setTag( key, value );
		a.recycle();
	}

	/**
	 * Parse a child include
	 *
	 * @param parser
	 *            the XML parser used to inflate the child
	 * @param context
	 *            the application's context
	 * @param parent
	 *            the view group where the inflated view is attached
	 * @param attrs
	 *            the attributes used to inflate the view
	 * @param pos
	 *            the position passed on to the included views
	 */
	protected void parseInclude( XmlPullParser parser, Context context, ViewGroup parent, AttributeSet attrs, int pos, Object viewMode, LoadableBehavior loadableSubViews ) throws IOException, XmlPullParserException {
		int type;
		// Reads the indexes described on includeAttrs; a missing layout yields LAYOUT_RES_NULL.
		final TypedArray ta = context.obtainStyledAttributes( attrs, includeAttrs );
		final int theme = ta.getResourceId( 0, 0 );
		int layout = ta.getResourceId( 1, LAYOUT_RES_NULL );
		final boolean optional = ta.getBoolean( 2, false );
		final boolean hasThemeOverride = theme != 0;
		ta.recycle();

		Context includeContext = context;

		if( resolveIncludeLayouts && layout == LAYOUT_RES_NULL ) {
			layout = attrs.getAttributeResourceValue( null, ATTR_LAYOUT, LAYOUT_RES_NULL );
			if( layout == LAYOUT_RES_NULL ) {
				final String value = attrs.getAttributeValue( null, ATTR_LAYOUT );
				if( value == null || ( value.length() <= 0 ) ) {
					throw new InflateException( "You must specify a layout in the" + " include tag: <include layout=\"@layout/layoutID\" />" );
				}

				// Attempt to identify the included layout by attribute name
				layout = context.getResources().getIdentifier( value.substring( 1 ), "attr", ( ( BasePowerWidgetApplication )context.getApplicationContext() ).getAppName() );
			}
			// Created once and reused for later includes on this instance.
			if( tempTypedValue == null ) {
				tempTypedValue = new TypedValue();
			}
			// When the id names a theme attribute, resolveAttribute gives the layout resource it
			// points to.
			if( layout != LAYOUT_RES_NULL && includeContext.getTheme().resolveAttribute( layout, tempTypedValue, true ) ) {
				// Got the included layout id.
				layout = tempTypedValue.resourceId;
			}
		}

		if( layout == LAYOUT_RES_NULL ) {
			// An optional include with no usable layout adds nothing and raises no error.
			if( !optional ) {
				final String value = attrs.getAttributeValue( null, ATTR_LAYOUT );
				throw new InflateException( "You must specify a valid layout "
						+ "reference. The layout ID " + value + " is not valid." );
			}
		} else {
			if( hasThemeOverride ) {
				// The include's theme applies to everything inflated from the included layout.
				includeContext = new ContextThemeWrapper( includeContext, theme );
			}

			final XmlResourceParser childParser = includeContext.getResources().getLayout( layout );

			try {
				final AttributeSet childAttrs = Xml.asAttributeSet( childParser );

				// Skips the prolog and anything else before the first start tag.
				while( ( type = childParser.next() ) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT ) {
					// Empty.
				}

				if( type != XmlPullParser.START_TAG ) {
					throw new InflateException( childParser.getPositionDescription() + ": No start tag found!" );
				}
				final String childName = childParser.getName();

				if( TAG_merge.equals( childName ) ) {
					// Merge children go straight into parent starting at pos, with no wrapper
					// view.
					parseChildren( childParser, parent, pos, includeContext, childAttrs, false, viewMode, loadableSubViews );
				} else {
					final View view = createViewFromTag( parent, pos, childName, includeContext, parser /*not childParser!*/, childAttrs, hasThemeOverride, viewMode );

					if( view != null ) {
						final ViewGroup group = ( ViewGroup )parent;

						// Indexes: 0 - id, 1 - visibility, 2 - layout_width.
						final TypedArray a = includeContext.obtainStyledAttributes( attrs, LayoutStyleables.Include );
						// An id on the include tag replaces the root's id. Visibility -1 means the
						// tag sets none.
						final int id = a.getResourceId( 0, View.NO_ID );
						final int visibility = a.getInt( 1, -1 );
						final boolean hasLayoutParams = a.hasValue( 2 );

						a.recycle();

						ViewGroup.LayoutParams layoutParams = null;

						// The include tag's layout attributes win only when it sets layout_width.
						// If generating them throws, the included root's own attributes are used.
						if( hasLayoutParams ) {
							try {
								layoutParams = group.generateLayoutParams( attrs );
							} catch( RuntimeException ignore ) {}
						}
						if( layoutParams == null ) {
							layoutParams = group.generateLayoutParams( childAttrs );
						}

						view.setLayoutParams( layoutParams );

						// The root's children come from the included file, so childParser is used
						// here.
						inflateChildren( childParser, view, childAttrs, viewMode, loadableSubViews );

						if( id != View.NO_ID ) {
							view.setId( id );
						}

						// Values 0, 1 and 2 of the visibility attribute map to VISIBLE, INVISIBLE
						// and GONE; any other value leaves the view as created.
						switch ( visibility ) {
							case 0:
								view.setVisibility( View.VISIBLE );
								break;
							case 1:
								view.setVisibility( View.INVISIBLE );
								break;
							case 2:
								view.setVisibility( View.GONE );
								break;
						}
						// Added at pos, the end of the parent for LAYOUT_POS_LAST.
						group.addView( view, pos );
						if( loadableSubViews != null ) {
							loadableSubViews.addMergedView( view, group );
						}
					}
				}
			} finally {
				childParser.close();
			}
		}
	}

	public final View tryCreateView( String name, String prefix, AttributeSet attrs ) throws ClassNotFoundException {
		// From API 29 the framework's createView does all the work, using the context field.
		if( Build.VERSION.SDK_INT >= 29 ) return super.createView( context, name, prefix, attrs );
		Context context = getContext();
		Object[] constructorArgs = constructorArgsBuffer;
		Class viewClass = null;

		try {
			final ConstructorCache constructorCache = BaseLayoutInflater.constructorCache;
			// A cache hit skips class loading unless a filter needs a class to judge, and then
			// only the first time per name.
			Constructor constructor = ( Constructor )constructorCache.get( name );
			final LayoutInflater.Filter filter = this.filter;
			if( constructor != null ) {
				if( filter != null ) {
					// Reuse the previous filter decision for this class name, if any
					final Boolean allowed = ( Boolean )filterCache.get( name );
					if( allowed == null ) {
						viewClass = context.getClassLoader().loadClass( prefix != null ? prefix + name : name ).asSubclass( View.class );
						final boolean isAllowed = viewClass != null && filter.onLoadClass( viewClass );
						filterCache.put( name, isAllowed ? Boolean.TRUE : Boolean.FALSE );
						if( !isAllowed ) {
							throw createNotAllowedException( name, prefix, attrs );
						}
					} else if( allowed.equals( Boolean.FALSE ) ) {
						throw createNotAllowedException( name, prefix, attrs );
					}
				}
			} else {
				final ClassLoader classLoader = context.getClassLoader();

				if( prefix == null ) {
					viewClass = classLoader.loadClass( name ).asSubclass( View.class );
				} else {
					viewClass = classLoader.loadClass( prefix + name ).asSubclass( View.class );
				}

				if( filter != null && viewClass != null ) {
					// Have a filter to notify
					if( !filter.onLoadClass( viewClass ) ) {
						throw createNotAllowedException( name, prefix, attrs );
					}
				}
				try {
					// getConstructor finds only public constructors; a non-public one takes the
					// fallback path below.
					constructor = viewClass.getConstructor( constructorSignature );
					constructor.setAccessible( true );
				} catch( NoSuchMethodException ignore ) {
					// No (Context, AttributeSet) constructor - let the framework create the view
					Object[] frameworkArgs = this.constructorArgs;
					if( frameworkArgs == null ) {
						// Share the framework's own constructor args array, if it can be reached
						if( Build.VERSION.SDK_INT >= 29 ) {
							frameworkArgs = null;
						} else {
							try {
								// Reads LayoutInflater's private mConstructorArgs by reflection,
								// so the framework call sees the same array. Any failure is logged
								// and a new array is used instead.
								Field f = LayoutInflater.class.getDeclaredField( "mConstructorArgs" );
								if( f != null ) {
									f.setAccessible( true );
									this.constructorArgs = frameworkArgs = ( Object[] )f.get( this );
								}
							} catch( Throwable e ) {
								Log.e( "BaseLayoutInflater", "", e );
							}
						}

						if( frameworkArgs == null ) {
							this.constructorArgs = frameworkArgs = new Object[2];
						}
					}

					// The framework reads its context from slot 0. The slot is cleared afterwards,
					// so each fallback fills it again from the current context.
					if( frameworkArgs[0] == null ) {
						frameworkArgs[0] = context;
					}
					View view = super.createView( name, prefix, attrs );
					frameworkArgs[0] = null;
					return view;
				}

				// Cached only after a constructor was found, under the bare name.
				constructorCache.put( name, constructor );
			}

			if( constructor != null ) {
				// constructorArgs here is constructorArgsBuffer, so this instance reuses one array
				// for each view it builds.
				constructorArgs[1] = attrs;

				final View view = ( View )constructor.newInstance( constructorArgs );

				if( view instanceof ViewStub ) {
					// Use the same context when inflating ViewStub later.
					final ViewStub viewStub = ( ViewStub )view;
					// The stub later inflates with a copy of this inflater bound to the context in
					// slot 0.
					viewStub.setLayoutInflater( new SceneLayoutInflater( ( SceneLayoutInflater )this, ( Context )constructorArgs[0] ) );
				}

				return view;
			} else {
				return null;
			}
		} catch( ClassCastException e ) {
			// The loaded class is not a View subclass.
			final InflateException ie = new InflateException( attrs.getPositionDescription() + ": Class is not a View " + ( prefix != null ? ( prefix + name ) : name ), e );
			ie.setStackTrace( emptyStackTrace );
			throw ie;
		} catch( InvocationTargetException e ) {
			final InflateException ie = new InflateException( attrs.getPositionDescription() + ": Error inflating class " + ( viewClass != null ? viewClass.getName() : "<unknown>" ) + " "
					+ ( e.getCause() != null ? e.getCause().getMessage() : "" ), e );
			ie.setStackTrace( emptyStackTrace );
			throw ie;
		} catch( ClassNotFoundException e ) {
			// Passed on unwrapped so onCreateView can move on to the next prefix.
			throw e;
		} catch( Exception e ) {
			final InflateException ie = new InflateException( attrs.getPositionDescription() + ": Error inflating class " + ( viewClass != null ? viewClass.getName() : "<unknown>" ), e );
			ie.setStackTrace( emptyStackTrace );
			throw ie;
		}
	}

	public static final InflateException createNotAllowedException( String name, String prefix, AttributeSet attrs ) {
		return new InflateException( attrs.getPositionDescription() + ": Class not allowed to be inflated " + ( prefix != null ? ( prefix + name ) : name ) );
	}

	/**
	 * Creates a view from a tag name using the supplied attribute set.
	 * 
	 * @param parent
	 *            the parent view, e.g. a LinearLayout, which may provide layout
	 *            parameters to the new view
	 * @param pos
	 *            optional position
	 * @param name
	 *            a tag name to resolve
	 * @param context
	 *            the inflation context
	 * @param attrs
	 *            the attributes used to configure the view
	 * @return the created view
	 * @throws ClassNotFoundException
	 *             if the view cannot be loaded
	 */
	public abstract View createViewImpl( View parent, int pos, String name, Context context, AttributeSet attrs, Object viewMode ) throws ClassNotFoundException;

	public final View createViewFromTag( View parent, int pos, String name, Context context, XmlPullParser parser, AttributeSet attrs, boolean ignoreThemeAttr, Object viewMode ) {
		if( name.equals( "view" ) ) {
			// A generic "view" element names its real class in the class attribute.
			name = attrs.getAttributeValue( null, "class" );
		}

		// Apply a theme wrapper, if allowed and one is specified.
		if( !ignoreThemeAttr ) {
			final TypedArray ta = context.obtainStyledAttributes( attrs, themeAttrs );
			final int themeResId = ta.getResourceId( 0, 0 );
			if( themeResId != 0 ) {
				context = new ContextThemeWrapper( context, themeResId );
			}
			ta.recycle();
		}

		try {
			// InflateException passes through as is; ClassNotFoundException is wrapped with the
			// parser position.
			return createViewImpl( parent, pos, name, context, attrs, viewMode );
		} catch( InflateException e ) {
			throw e;
		} catch( ClassNotFoundException e ) {
			// Wrap the exception.
			final InflateException ie = new InflateException( attrs.getPositionDescription() + ": Error inflating class " + name, e );
			ie.setStackTrace( emptyStackTrace );
			throw ie;
		}
	}

	@Override
	public final View onCreateView( View parent, String name, AttributeSet attrs ) throws ClassNotFoundException {
		// These two names are tried under android.view first; a null result falls through to the
		// prefix loop.
		if( "View".equals( name ) || "ViewStub".equals( name ) ) {
			final View view = tryCreateView( name, "android.view.", attrs );
			if( view != null ) {
				return view;
			}
		}
		// Prefixes are tried in array order and the first class found wins, so
		// com.lanvobex.widget.base shadows an android class with the same name.
		for( int i = 0, n = widgetPackagePrefixes.length; i < n; i++ ) {
			try {
				final View view = tryCreateView( name, widgetPackagePrefixes[i], attrs );
				if( view != null ) {
					return view;
				}
			} catch( ClassNotFoundException ignore ) {}
		}

		// Reached when every prefix failed to load the class or gave null.
		throw new RuntimeException( "No tag implementation found for " + name );
	}

	@Override
	public final LayoutInflater.Filter getFilter() {
		return filter;
	}

	@Override
	public final void setFilter( LayoutInflater.Filter filter ) {
		this.filter = filter;
		// A non-null filter always gets a new cache, so decisions made under an earlier filter are
		// dropped.
		if( filter != null ) {
			filterCache = new HashMap();
		}
	}

	/** Rethrows the given throwable as is, without declaring it. */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T {
		// Erasure makes the cast unchecked, so a checked exception leaves a method that does not
		// declare it.
		throw ( T )thrown;
	}
}
