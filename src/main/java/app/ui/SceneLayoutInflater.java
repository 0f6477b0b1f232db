/*
 * Inflates layout XML in which some tags are not views. SceneParams and StateAnimParams tags
 * become per-scene settings stored as tags on their parent view. Tags ending in Behavior build an
 * object from the context, attributes and parent view. inflate finds the nearest Scene above the
 * root, or uses defaultParent. createViewImpl then handles each tag, returning null for
 * pseudo-views and building ordinary views through the factories. constructorArgsBuffer[0] carries
 * the current Context between these methods and is saved and restored around each use.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanvobex.audioplayer.unlock.R;
import com.lanvobex.widget.base.FastTextView;
import com.lanvobex.widget.base.LoadableBehavior;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SceneLayoutInflater extends BaseLayoutInflater {
	

	/**
	 * Exact parameter list a Behavior class must offer as a public constructor, since
	 * getConstructor looks it up by this signature.
	 */
	public static final Class[] CONSTRUCTOR_SIGNATURE = new Class[]{Context.class, AttributeSet.class, View.class};
	

	/**
	 * Reused for every Behavior construction and fully refilled before each newInstance call, so
	 * no arguments carry over between tags.
	 */
	public final Object[] behaviorConstructorArgs = new Object[3];
	

	/**
	 * Fallback Scene for roots with no Scene above them and for pseudo-views whose scene argument
	 * is not a Scene. When it is null, those pseudo-views fail.
	 */
	public Scene defaultParent;
	

	public SceneLayoutInflater(Context context){
		super(context);
	}
	

	public SceneLayoutInflater(LayoutInflater original, Context newContext){
		super(original, newContext);
		
		// The inflater being cloned must be a SceneLayoutInflater, otherwise this cast throws
		// ClassCastException.
		defaultParent = ((SceneLayoutInflater)original).defaultParent;
	}
	

	@Override
	public final LayoutInflater cloneInContext(Context newContext){
		// The copy constructor hands the clone the same defaultParent.
		return new SceneLayoutInflater(this, newContext);
	}
	

	@Override
	public final View inflate(XmlPullParser parser, ViewGroup root, boolean attachToRoot, int lastChildIndex, LoadableBehavior loadableBehavior){
		// parent is the nearest Scene at or above root. The loop tests root, then each ViewGroup
		// ancestor, and stops when getParent returns null or something that is not a ViewGroup.
		final Scene parent;
		if(root != null){
			View v = root;
			Scene p = null;
			do{
				if(v instanceof Scene){
					p = (Scene)v;
					break;
				}else{
					ViewParent vp = v.getParent();
					if(!(vp instanceof ViewGroup)) break;
					v = (ViewGroup)vp;
				}
			}while(true);
			
			if(p == null){
				// No Scene was found above root. defaultParent is used instead and may itself be
				// null.
				p = defaultParent;
			}
			parent = p;
			
			// Walks up to the topmost ViewGroup, the result is not used
			v = root;
			do{
				ViewParent vp = v.getParent();
				if(!(vp instanceof ViewGroup)) break;
				v = (ViewGroup)vp;
			}while(true);
		}else{
			// Without a root the scene starts as null, so pseudo-views in this layout resolve to
			// defaultParent in createViewImpl.
			parent = null;
		}

		final Context context = getContext();
		final AttributeSet attrs = Xml.asAttributeSet(parser);
		final Object[] sharedArgs = constructorArgsBuffer;
		// The outer context is kept so that nested inflate calls hand it back in finally.
		Context lastContext = (Context)sharedArgs[0];
		sharedArgs[0] = context;
		try{
			// Look for the root node.
			int type;
			// Skips text, comments and similar events until the first element or the end of the
			// document.
			while((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT){
				// Empty loop
			}

			if(type != XmlPullParser.START_TAG){
				// This exception is itself caught by the generic handler below and rewrapped with
				// the layout name.
				throw new InflateException(parser.getPositionDescription() + ": No start tag found!");
			}

			final String name = parser.getName();
			// A merge root has no view of its own. Its children go straight into root at
			// lastChildIndex, which is why root and attachToRoot=true are required.
			if("merge".equals(name)){
				if(root != null && attachToRoot){
					parseChildren(parser, root, lastChildIndex, context, attrs, false, parent, loadableBehavior);
					return root;
				}else{
					throw new InflateException("<merge /> can be used only with a valid "
							+ "ViewGroup root and attachToRoot=true, root=" + root + " attachToRoot=" + attachToRoot);
				}
			}else{
				// The root tag cannot be a pseudo-view or Behavior tag. createViewImpl returns
				// null for those, and that null is reported as a failed root.
				View view = createViewFromTag(root, lastChildIndex, name, context, parser, attrs, false, parent);
				if(view == null){
					throw new InflateException(attrs.getPositionDescription() + ": failed to inflate root name=" + name);
				}
	
				final ViewGroup.LayoutParams params;
				
				if(root != null){
					// Params come from root even when the view is not attached, so the detached
					// view carries params of the kind root generates.
					params = root.generateLayoutParams(attrs);
					if(!attachToRoot){ // Set the layout params for temp root
						view.setLayoutParams(params);
					}
				}else{
					params = null;
				}

				// Children are inflated before the view is added to root, so root receives the
				// complete subtree.
				inflateChildren(parser, view, attrs, parent, loadableBehavior);

				if(root != null && attachToRoot) root.addView(view, lastChildIndex, params);
				// Only non-merge roots are reported here. The merge path passes loadableBehavior
				// on to parseChildren instead.
				if(loadableBehavior != null) loadableBehavior.addMergedView(view, root);
				
				return root != null && attachToRoot ? root : view;
			}
		}catch(XmlPullParserException e){
			// Parser errors keep only the parser's message and get the shared empty stack trace.
			InflateException ex = new InflateException(e.getMessage(), e);
			ex.setStackTrace(BaseLayoutInflater.emptyStackTrace);
			throw ex;
		}catch(Exception e){
			// Any other failure, including InflateExceptions thrown inside the try, is rewrapped.
			// The message holds the layout resource name when inflatingLayoutId is set, or the
			// parser's toString otherwise, plus the parser position.
			final String rname;
			if(inflatingLayoutId != 0){
				rname = "File: " + context.getResources().getResourceName(inflatingLayoutId);
			}else{
				rname = parser.toString();
			}
			InflateException ex = new InflateException(rname + " -> "+parser.getPositionDescription()+": " +
					e.getMessage(), e);
			ex.setStackTrace(BaseLayoutInflater.emptyStackTrace);
			throw ex;
		}finally{
			// Runs on success and failure alike, so a failed nested inflate cannot leave its
			// context in the shared buffer.
			sharedArgs[0] = lastContext;
			sharedArgs[1] = null;
		}
	}
	

	@Override
	public final void inflateChildren(final XmlPullParser xmlReader, final View intoView, final AttributeSet attr, final Object scene, final LoadableBehavior loadableBehavior){
		// Children of a non-Scene view keep the scene passed in, so a Scene reaches all
		// descendants until another Scene intervenes.
		if(intoView instanceof Scene){
			// A Scene is passed down as the scene of its own children
			super.inflateChildren(xmlReader, intoView, attr, intoView, loadableBehavior);
		}else{
			super.inflateChildren(xmlReader, intoView, attr, scene, loadableBehavior);
		}
	}
	

	@Override
	public final View createViewImpl(View parent, int lastChildIndex, String name, Context viewContext, AttributeSet attrs, Object scene) throws ClassNotFoundException{
		// Pseudo-views (scene params, state anim params, behaviors) are registered on their view and null is returned
		View view;
		// Stays null for ordinary view tags. A non-null value selects the pseudo-view branch after
		// the switch.
		Object pseudoView = null;
		switch(name){
			case "SceneParams":
			case "com.lanvobex.widget.base.SceneParams":
				// A pseudo-view describes its parent view, so a parent is required.
				if(parent != null){
					pseudoView = new SceneParams(parent, lastChildIndex, attrs);
				}else{
					throw new InflateException(attrs.getPositionDescription() + ": no parent for tag=" + name);
				}
				break;
			case "StateAnimParams":
			case "com.lanvobex.widget.base.StateAnimParams":
				if(parent != null){
					pseudoView = new StateAnim(parent, lastChildIndex, attrs);
				}else{
					throw new InflateException(attrs.getPositionDescription() + ": no parent for tag=" + name);
				}
				break;
			default:
				// Any tag ending in Behavior is taken as a full class name and loaded with the
				// context's class loader. The instance is built but never added to the hierarchy.
				if(name.endsWith("Behavior")){
					if(parent == null){
						throw new InflateException(attrs.getPositionDescription() + ": no parent for tag=" + name);
					}
					final Context context = getContext();
					Class clazz = null;
					Object[] constructorArgs = behaviorConstructorArgs;
					
			            try {
			                // Constructors are cached by tag name, so a class is loaded only on
			                // its first occurrence. On a cache hit clazz stays null, and error
			                // messages then show <unknown>.
			                Constructor constructor = (Constructor) BaseLayoutInflater.constructorCache.get(name);
			                if (constructor == null) {
			                	// Class not found in the cache, see if it's real, and try to add it
			                	clazz = context.getClassLoader().loadClass(
			                		name);
			                	if(clazz != null){
				                	
			                		// getConstructor finds only a public constructor matching the
			                		// signature exactly. A missing one surfaces as
			                		// NoSuchMethodException below.
			                		constructor = clazz.getConstructor(CONSTRUCTOR_SIGNATURE);
			                		constructor.setAccessible(true);
			                		BaseLayoutInflater.constructorCache.put(name, constructor);
			                	}
			                }
			                if (constructor != null) {
				
			                	// Takes whatever context the shared buffer holds now, as set by
			                	// inflate or the view path below.
			                	constructorArgs[0] = constructorArgsBuffer[0];
			                	constructorArgs[1] = attrs;
			                	constructorArgs[2] = parent;
				
			                	// The instance itself is not kept
			                	final ViewBehavior behavior = (ViewBehavior) constructor.newInstance(constructorArgs);
			                }
			                // Null means this tag contributes no view to its parent.
			                return null;
			            } catch (NoSuchMethodException e) {
			            	InflateException ie = new InflateException(
			            			attrs.getPositionDescription() + ": Error inflating class " + name, e);
			            	ie.setStackTrace(BaseLayoutInflater.emptyStackTrace);
			            	throw ie;
			            } catch (ClassCastException e) {
			            	InflateException ie = new InflateException(
			            			attrs.getPositionDescription() + ": Class is not a View " + name, e);
			            	ie.setStackTrace(BaseLayoutInflater.emptyStackTrace);
			            	throw ie;
			            } catch (InvocationTargetException e) {
			            	InflateException ie = new InflateException(attrs.getPositionDescription()
			            			+ ": Error inflating class "
			            			+ (clazz == null ? "<unknown>" : clazz.getName()) + " " + (e.getCause() != null ? e.getCause().getMessage() : ""), e);
			            	ie.setStackTrace(BaseLayoutInflater.emptyStackTrace);
			            	throw ie;
			            } catch (ClassNotFoundException e) {
			                // Passed on unwrapped, as this method declares.
			                throw e;
			            } catch (Exception e) {
			            	// Any remaining failure is wrapped with the parser position and, when
			            	// known, the class name.
			            	InflateException ie = new InflateException(attrs.getPositionDescription()
			            			+ ": Error inflating class "
			            			+ (clazz == null ? "<unknown>" : clazz.getName()), e);
			            	ie.setStackTrace(BaseLayoutInflater.emptyStackTrace);
			            	throw ie;
			            }
				}else{
					// Any other name is an ordinary view and goes to the factory path below.
					pseudoView = null;
				}
		}
		
		if(pseudoView != null){
			// Uses the scene from inflateChildren when it is a Scene, otherwise defaultParent.
			final Scene targetScene = (Scene)(scene instanceof Scene ? scene : defaultParent);
			if(targetScene == null){
				throw new InflateException("missing any parent accepting pseudoView=" + pseudoView  + " extra=" + scene);
			}
			if(parent == null){
				// Each pseudo-view case above already throws on a null parent, so this line is
				// never reached.
				throw new AssertionError();
			}
			// The scene must also be a RootViewSceneHelper, otherwise this cast throws
			// ClassCastException.
			final RootViewSceneHelper host = (RootViewSceneHelper)targetScene;
			
			if(pseudoView instanceof SceneParams){
				final SceneParams child = (SceneParams)pseudoView;
				final int[] sceneIds = child.sceneIds;
				
				final int scene0 = sceneIds[0];
				// -1 marks an unset id. Scene 0 must be given, while the value 0 itself is valid
				// and handled below.
				if(scene0 == -1){
					throw new RuntimeException("Bad/missing SceneParams scene=0");
				}
				final ViewGroup parentParent;
				final ViewGroup.LayoutParams layoutParams;
				
				// With flag 0x800, the captured view's own parent builds layout params from this
				// tag's attrs, so that view must already have a parent.
				if((child.flags & 0x800) != 0){
					parentParent = (ViewGroup)child.view.getParent();
					if(parentParent == null){
						throw new RuntimeException("no parent for tag=" + child + " captured.view=" + child.view + " " + (attrs != null ? attrs.getPositionDescription() : "no attrs"));
					}
					layoutParams = parentParent.generateLayoutParams(attrs);
				}else{
					layoutParams = null;
				}
				
				final View hostView = child.view;
				// Scene 0 is stored under the _tag_scene_zero key, and any other scene id serves
				// directly as the tag key on the host view. For example, scene0 = 0 takes the else
				// branch below, while a non-zero id takes the first branch.
				final int actualScene = scene0 != 0 ? scene0 : R.id._tag_scene_zero;
				final int undefTag = R.id._tag_scene_zero;
				final boolean overlay = host.hasOverlay;
				child.layoutParams = layoutParams;
				final SceneParams sceneParams;
				final SceneParams defUndefInherited;
				final SceneParams holder;
				// For a non-zero scene, the child is stored under its own key. A scene-zero entry
				// with default values is created if the view has none yet. That entry becomes the
				// child's parentScene and its inheritance source. The inherited result is kept for
				// readStyleAttributes below.
				if(undefTag != actualScene){
					SceneParams zeroParams = (SceneParams)hostView.getTag(undefTag);
					hostView.setTag(actualScene, child);
					if(zeroParams == null){
						zeroParams = RootViewSceneHelper.createSceneParams(hostView, overlay);
						hostView.setTag(undefTag, zeroParams);
					}
					
					child.parentScene = zeroParams;
					defUndefInherited = RootViewSceneHelper.inheritParams(child, hostView, zeroParams);
					sceneParams = child;
					holder = zeroParams;
				}else{
					final SceneParams zeroParams = (SceneParams)hostView.getTag(undefTag);
					// A scene-zero entry may already exist, for example one created with defaults
					// when a non-zero scene tag came first. The existing object is kept and
					// overwritten field by field, so scenes already holding it as parentScene see
					// the new values.
					if(zeroParams != null){
						RootViewSceneHelper.inheritParams(child, hostView, zeroParams);
						// copy the values to the holder
						zeroParams.flags = child.flags;
						zeroParams.minRatio = child.minRatio;
						zeroParams.startVisibility = child.startVisibility;
						zeroParams.targetAlpha = child.targetAlpha;
						zeroParams.targetScale = child.targetScale;
						zeroParams.layoutParams = child.layoutParams;
						zeroParams.tagId = child.tagId;
						zeroParams.targetElevation = child.targetElevation;
						sceneParams = zeroParams;
					}else{
						// First scene-zero entry for this view, so the child itself is stored.
						hostView.setTag(actualScene, child);
						if(overlay){
							final PairHolder pair = RootViewSceneHelper.getActiveSceneAndStateTag(hostView);
							pair.primary = child;
							child.secondary = pair;
						}
						final int tagId = child.tagId;
						// A tagId of -1 skips inheritance. 0 inherits from fresh default
						// params. Any other value inherits with null.
						if(tagId != -1){
							final SceneParams tagParams = tagId == 0 ? RootViewSceneHelper.createSceneParams(hostView, overlay) : null;
							RootViewSceneHelper.inheritParams(child, hostView, tagParams);
						}
						sceneParams = child;
					}
					
					// Scene zero is its own parentScene.
					sceneParams.parentScene = sceneParams;
					// In overlay mode the stored scene-zero entry and the view's active pair point
					// to each other.
					if(overlay){
						sceneParams.secondary = RootViewSceneHelper.getActiveSceneAndStateTag(hostView);
						sceneParams.secondary.primary = sceneParams;
					}
					defUndefInherited = null;
					holder = sceneParams;
				}
				if(overlay){
					// A non-zero scene shares the pair of its scene-zero holder. For scene zero
					// the holder is sceneParams, so nothing changes.
					sceneParams.secondary = holder.secondary;
				}
				
				// With flag 0x4000000, style attributes are read into the stored params. The
				// defaults are the inherited scene-zero values for a non-zero scene and null for
				// scene zero.
				if((sceneParams.flags & 0x4000000) != 0){
					if(hostView instanceof SwipeStateListener){
						((FastTextView)hostView).readStyleAttributes(sceneParams, attrs, defUndefInherited);
					}
				}
				
				// Registers the additional scene ids 1..5 until the first unset one
				for(int i = 1; i < 6; i++){
					final int sceneId = sceneIds[i];
					if(sceneId != -1){
						// Each extra id is cleared once registered, leaving only scene 0 in
						// sceneIds. For example, {3, 7, 9, -1} registers 7 and 9 with the same
						// child and stops at -1.
						sceneIds[i] = -1;
						host.registerSceneTag(child, sceneId, 0);
					}else{
						break;
					}
				}
			}else if(pseudoView instanceof StateAnim){
				StateAnim stateAnim = (StateAnim)pseudoView;
				final int[] stateAnimIds = stateAnim.animIds;
				// The host reduces the listed ids to one int, which is stored as stateId. A result
				// of 0 is rejected.
				final int bits = host.collectStateAnimBits(stateAnimIds, false);
				if(bits == 0){
					throw new RuntimeException("Bad/missing stateAnims for SceneParams=" + stateAnim);
				}
				
				final View animView = stateAnim.view;
				stateAnim.stateId = bits;
				
				final StateAnim root;
				// Each view keeps one StateAnimHolder under _tag_stateAnims. Its owner is a bare
				// StateAnim, which becomes parentEntry of every entry appended.
				StateAnimHolder animHolder = (StateAnimHolder)animView.getTag(R.id._tag_stateAnims);
				if(animHolder == null){
					root = new StateAnim(animView);
					animHolder = new StateAnimHolder(root);
					
					animView.setTag(R.id._tag_stateAnims, animHolder);
					RootViewSceneHelper.getActiveSceneAndStateTag(animView);
				}else{
					root = animHolder.owner;
				}
				
				// Doubles the array when it is full. For example, with 4 entries in an array of 4,
				// all move to an array of 8 before the fifth is appended.
				if(animHolder.size == animHolder.entries.length){
					final StateAnim[] newEntries = new StateAnim[animHolder.entries.length * 2];
					System.arraycopy(animHolder.entries, 0, newEntries, 0, animHolder.entries.length);
					animHolder.entries = newEntries;
				}
				animHolder.entries[animHolder.size] = stateAnim;
				animHolder.size++;
				
				stateAnim.parentEntry = root;
				// Once stateId is set, the id list is no longer needed.
				stateAnim.animIds = null;
			}else{
				throw new RuntimeException("bad child=" + pseudoView);
			}
			
			
			
			// A pseudo-view has no View of its own, so null is returned.
			return null;
		}else{ // Perform normal (non-pseudo) view inflation
			
		// Try the factories first, then onCreateView() for short names or the full class name
		LayoutInflater.Factory2 factory2 = getFactory2();
		// A Factory2 takes precedence. The plain Factory is asked only when no Factory2 is set.
		if (factory2 != null) {
			view = factory2.onCreateView(parent, name, viewContext, attrs);
		} else {
			LayoutInflater.Factory factory = getFactory();
			view = factory != null ? factory.onCreateView(name, viewContext, attrs) : null;
		}
		
		// this.factory2 is a further fallback, tried only after the other factories produced
		// nothing.
		if (view == null && this.factory2 != null) {
			view = this.factory2.onCreateView(parent, name, viewContext, attrs);
		}
		
		if (view == null) {
			// The view's own context replaces the shared constructor context while the view is
			// built, and the previous one is restored even on failure.
			final Object lastContext = constructorArgsBuffer[0];
			constructorArgsBuffer[0] = viewContext;
			try {
				// Names without a dot go through onCreateView, while dotted names are treated as
				// full class names.
				if (-1 == name.indexOf('.')) {
					view = onCreateView(parent, name, attrs);
				} else {
					view = tryCreateView(name, null, attrs);
				}
				// Unlike the factories, this last path must produce a view, so an unresolved tag
				// fails here.
				if(view == null) throw new InflateException(attrs.getPositionDescription() + ": failed to resolve tag=" + name);
			} finally {
				constructorArgsBuffer[0] = lastContext;
			}
		}

		return view;
		}
	}

}
