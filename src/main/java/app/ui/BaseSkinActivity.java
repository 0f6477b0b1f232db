/*
 * Replaces an Activity's resources and theme with a skin supplied by the application object, and
 * reports lifecycle steps to a GUI message bus. attachBaseContext takes the skin Resources from
 * the BasePowerWidgetApplication and reloads them when orientation or screen size disagree.
 * setTheme then asks the "__ThemeManager" system service for the real theme id.
 * onApplyThemeResource overlays the skin theme, the per-activity dialog style and the navigation
 * bar styles. msgBus holds the application's GUI bus only between onCreate and onDestroy; other
 * bus ids are delegated to the application.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanvobex.audioplayer.unlock.R;
import com.lanvobex.audioplayer.unlock.RedirectorActivity;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.BackButtonHelper;
import com.lanvobex.widget.base.BadSkinException;
import com.lanvobex.widget.base.BasePowerWidgetApplication;

public abstract class BaseSkinActivity extends Activity implements BusProvider {
  
  /**
   * Returned by getResources for the whole activity; set in attachBaseContext and replaced from
   * the skin context in onApplyThemeResource, so it is null before attachBaseContext runs.
   */
  public Resources skinResources;
  /**
   * Stays null until setTheme runs, and while it is null onApplyThemeResource leaves the theme
   * untouched.
   */
  public ThemeManager themeManager;
  /**
   * Created lazily by either getLayoutInflater or getSystemService, so both hand out the same
   * instance.
   */
  public SceneLayoutInflater layoutInflater;
  
  /**
   * Holds MsgBus.NOOP until onCreate binds the application's GUI bus, and again after onDestroy.
   */
  public MsgBus msgBus = MsgBus.NOOP;
  public final BackButtonHelper backButtonHelper = new BackButtonHelper();
  
  @Override
  public final void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    
    // The application context may wrap the widget application, so a context of that type is
    // searched for when it is not one directly.
    Context app = base.getApplicationContext();
    if (!(app instanceof BasePowerWidgetApplication)) {
      app = Utils.findContextOfType(app, BasePowerWidgetApplication.class); 
    }
    BasePowerWidgetApplication widgetApp = (BasePowerWidgetApplication) app;
    
    skinResources = widgetApp.getAppResources();
    
    if (Build.VERSION.SDK_INT >= 24) {
      final Configuration baseConfig = skinResources.getConfiguration();
      final Configuration contextConfig = super.getResources().getConfiguration();
      
      // Near-square landscape screens are treated as portrait
      if (contextConfig.orientation == Configuration.ORIENTATION_LANDSCAPE &&
          (float) contextConfig.screenWidthDp / (float) contextConfig.screenHeightDp < 1.4f
      ) {
        contextConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
      }

      // Example: a 1280x1000 dp landscape window has ratio 1.28, below 1.4, so it is marked
      // portrait; if the skin configuration is still landscape, the application is told of the
      // change and skinResources is fetched again.
      if (contextConfig != baseConfig && (
          contextConfig.orientation != baseConfig.orientation ||
          contextConfig.screenWidthDp != baseConfig.screenWidthDp ||
          contextConfig.screenHeightDp != baseConfig.screenHeightDp)
      ) {
        widgetApp.onConfigurationChanged(contextConfig);
        skinResources = widgetApp.getAppResources();
      }
    }
  }
  
  /**
   * Always ends by throwing a RuntimeException wrapping t, so callers never continue past it.
   */
  public final void throwSkinError(Throwable t) {
    Application app = getApplication();
    ThemeManager themeManager = (ThemeManager) app.getSystemService("__ThemeManager");
  
    throw new RuntimeException(t);
  }
  
  public final void applyContentViewFlags(int layoutResID) {
    try {
      super.setContentView(layoutResID);
      
      final Window window = getWindow();
      // System UI flags are adjusted only when the window draws its own system bar backgrounds.
      if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0) {
        final View decorView = window.getDecorView();
        int systemUi = decorView.getSystemUiVisibility();
        // Non-opaque system bars let the layout extend behind them
        if ((window.getNavigationBarColor() & 0xff000000) != 0xff000000) {
          systemUi |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        if ((window.getStatusBarColor() & 0xff000000) != 0xff000000) {
          systemUi |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // The light navigation bar flag is added only on API 26 exactly, and only when the theme
        // attribute resolves to true.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && Utils.resolveBooleanAttr(this, R.attr.windowLightNavigationBar)) {
          systemUi |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        systemUi |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        decorView.setSystemUiVisibility(systemUi);
      }
    } catch (RuntimeException e) {
      // Any runtime failure during inflation or flag setup resurfaces wrapped in a
      // RuntimeException.
      throwSkinError(e);
    }
  }
  
  @Override
  public final MsgBus getBus(int busId) {
    // The GUI bus id maps to this activity's own bus; every other id is delegated to the
    // application, which must implement BusProvider or a RuntimeException naming it is thrown.
    if (busId == R.id.bus_gui) return msgBus;
    
    Application app = getApplication();
    if (!(app instanceof BusProvider)) {
      throw new RuntimeException("app=" + app);
    }
    return ((BusProvider) app).getBus(busId);
  }
  
  @Override
  public final LayoutInflater getLayoutInflater() {
    if (layoutInflater == null) {
      layoutInflater = new SceneLayoutInflater(this);
    }
    return layoutInflater;
  }
  
  @Override
  public final Object getSystemService(String name) {
    if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
      if (layoutInflater == null) {
        layoutInflater = new SceneLayoutInflater(this);
      }
      return layoutInflater;
    }
    return super.getSystemService(name);
  }
  
  @Override
  public final void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
    final ThemeManager themeManager = this.themeManager;
    if (themeManager != null) {
      Checks.checkNotNull(theme);
      // This cast means only RedirectorActivity instances may reach this branch; any other class
      // fails with ClassCastException.
      RedirectorActivity activity = (RedirectorActivity) this;
      activity.skinResources = themeManager.skinContext.getResources();
      Resources.Theme skinTheme = themeManager.skinContext.getTheme();
      Checks.checkNotNull(skinTheme);
      theme.setTo(skinTheme);

      // Slots 0 to 3 of SKIN_THEME_ATTRS hold the base skin styles, dark navbar style, light
      // navbar style and forced dialog style; a missing base or forced dialog style throws
      // BadSkinException.
      TypedArray array = theme.obtainStyledAttributes(LayoutStyleables.SKIN_THEME_ATTRS);
      int dialogForcedStyle = array.getResourceId(3, 0);
      int baseSkinStyles = array.getResourceId(0, 0);
      int lightNavbarStyle = array.getResourceId(2, 0);
      int darkNavbarStyle = array.getResourceId(1, 0);
      array.recycle();
      if (dialogForcedStyle == 0) {
        throw new BadSkinException("bad DialogForcedStyle for me=" + activity);
      }
      if (baseSkinStyles == 0) {
        throw new BadSkinException("bad BasePoweruiStyles for me=" + activity);
      }
      theme.applyStyle(baseSkinStyles, false);

      // The dialog theme comes from the skin attr "dialog_<activity simple class name>"
      String name = activity.getClass().getName();
      // Example: an activity class named com.example.FooActivity looks up the attribute
      // "dialog_FooActivity" in the skin application's package; getIdentifier gives 0 when none
      // exists.
      String attrName = Preconditions.newStringBuilder("dialog_").append(name.substring(name.lastIndexOf('.') + 1)).toString();
      int attrId = activity.getResources().getIdentifier(attrName, "attr",
          ((BasePowerWidgetApplication) themeManager.skinContext.getApplicationContext()).getAppName());
      int dialogThemeId;
      if (attrId == 0) {
        Log.e("ThemeManager", "getDialogTheme no dialog attr=" + attrName + " for activity=" + activity);
        dialogThemeId = 0;
      } else {
        // Reuses the shared scratch TypedValue, so its contents are valid only until the next use
        // of that buffer.
        TypedValue value = ScratchBuffers.tempTypedValue;
        if (activity.getTheme().resolveAttribute(attrId, value, true)) {
          dialogThemeId = value.resourceId;
          if (dialogThemeId == 0) {
            Log.e("ThemeManager", "getDialogTheme style=0 for attr=" + attrName + " for activity=" + activity);
          }
        } else {
          Log.e("ThemeManager", "getDialogTheme can't resolve attr=" + attrName + " for activity=" + activity);
          dialogThemeId = 0;
        }
      }
      // Each logged failure above leaves the id at 0 and ends in this exception.
      if (dialogThemeId == 0) {
        throw new BadSkinException("bad dialogThemeId for me=" + activity + " suffix=null");
      }
      // The dialog theme is layered without force, and the forced dialog style then overrides any
      // attributes it shares.
      theme.applyStyle(dialogThemeId, false);
      theme.applyStyle(dialogForcedStyle, true);

      Intent intent = activity.getIntent();
      // An explicit parent navigation bar color takes precedence over light/dark matching;
      // failures while setting it are only logged.
      if (intent.hasExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_COLOR")) {
        try {
          activity.getWindow().setNavigationBarColor(intent.getIntExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_COLOR", 0));
          if (Build.VERSION.SDK_INT >= 29) {
            activity.getWindow().setNavigationBarDividerColor(intent.getIntExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_DIVIDER_COLOR", 0));
          }
        } catch (Throwable e) {
          Log.e("BasePowerWidgetActivity", "", e);
        }
      } else if (lightNavbarStyle != 0 && darkNavbarStyle != 0 && intent.hasExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_IS_LIGHT")) {
        boolean parentIsLight = intent.getBooleanExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_IS_LIGHT", false);
        Boolean navbarIsLight = null;
        TypedValue value = ScratchBuffers.tempTypedValue;
        // If navigationBarColor does not resolve, navbarIsLight stays null and no navbar style is
        // applied.
        if (theme.resolveAttribute(android.R.attr.navigationBarColor, value, true)) {
          // Example: a color of 0xFF202080 has blue 128, above 127, so it counts as light even
          // though red and green are dark.
          navbarIsLight = Color.red(value.data) > 127 || Color.blue(value.data) > 127 || Color.green(value.data) > 127;
        }
        // Match the parent's navigation bar lightness
        if (navbarIsLight != null && navbarIsLight.booleanValue() != parentIsLight) {
          theme.applyStyle(parentIsLight ? lightNavbarStyle : darkNavbarStyle, true);
        }
      }
      // Applied last and forced, so its attributes win over every earlier style.
      theme.applyStyle(R.style.ActivityTheme_Whitepro_AltFont, true);
    }
  }
  
  @Override
  public final void onBackPressed() {
    // The helper gets the first chance, and the default back behaviour runs only when it reports
    // the press unhandled.
    boolean handled = backButtonHelper.dispatchBackPressed();
    if (!handled) {
      super.onBackPressed();
    }
  }
  
  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    // Example: skin landscape with a new 1200x1000 dp window gives 1.2, so the activity is
    // recreated and attachBaseContext reclassifies it as portrait; skin portrait with 1600x1000
    // gives 1.6 and also recreates. A ratio of exactly 1.4 triggers neither.
    final float aspectRatio = (float) newConfig.screenWidthDp / (float) newConfig.screenHeightDp;
    final Resources skinResources = this.skinResources;
    // Without skin resources skinConfig is null and neither recreate branch can fire.
    final Configuration skinConfig = skinResources != null ? skinResources.getConfiguration() : null;

    super.getResources().getConfiguration();

    // Recreate when the aspect ratio crosses the threshold used in attachBaseContext
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && skinConfig != null &&
        skinConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && aspectRatio < 1.4f) {
      recreate();
    } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && skinConfig != null &&
               skinConfig.orientation == Configuration.ORIENTATION_PORTRAIT && aspectRatio > 1.4f) {
      recreate();
    }
    
    super.onConfigurationChanged(newConfig);
  }
  
  @Override
  public final void onContentChanged() {
    super.onContentChanged();
    msgBus.dispatch(this, R.id.msg_activity_on_content_changed, 0, 0, this);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Application app = getApplication();
    // The bus is bound before super.onCreate, so work during the superclass's creation already
    // sees the real bus rather than NOOP.
    msgBus = MsgBus.Helper.fromContextOrThrow(app, R.id.bus_gui);
    
    super.onCreate(savedInstanceState);
    
    msgBus.dispatch(this, R.id.msg_activity_on_create, 0, 0, this);
  }
  
  @Override
  public final void onDestroy() {
    // The destroy message goes out before the bus is dropped, so listeners still receive it.
    msgBus.dispatch(this, R.id.msg_activity_on_destroy, 0, 0, this);
  
    msgBus = MsgBus.NOOP;
  
    super.onDestroy();
  }
  
  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent runs before the dispatch so listeners, and later onApplyThemeResource, read the
    // new intent through getIntent.
    setIntent(intent);
    
    msgBus.dispatch(this, R.id.msg_activity_on_new_intent, 0, 0, this);
  }
  
  @Override
  public final void onPause() {
    // Leaving events (pause, stop, destroy) are dispatched before the superclass call; entering
    // events (start, resume) after it.
    msgBus.dispatch(this, R.id.msg_activity_on_pause, 0, 0, this);
  
    super.onPause();
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    msgBus.dispatch(this, R.id.msg_activity_on_resume, 0, 0, this);
  }
  
  @Override
  public final void onRestoreInstanceState(Bundle savedState) {  }
  
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    msgBus.dispatch(this, R.id.msg_activity_on_save, 0, 0, this);

  }
  
  @Override
  public final void onStart() {
    super.onStart();
    msgBus.dispatch(this, R.id.msg_activity_on_start, 0, 0, this);
  }
  
  @Override
  public final void onStop() {
    msgBus.dispatch(this, R.id.msg_activity_on_stop, 0, 0, this);
  
    super.onStop();
  }

  @Override
  public final void onTrimMemory(int level) {
    super.onTrimMemory(level);
  }
  
  @Override
  public final void setTheme(int resId) {
    Context app = getApplication();
    if (!(app instanceof Application)) {
      app = app.getApplicationContext();
    }
    ThemeManager tm = ((ThemeManager) app.getSystemService("__ThemeManager"));
    if (tm == null) throw new AssertionError();
    themeManager = tm;
    
    // The requested resId is ignored and replaced by the ThemeManager's choice for this activity.
    resId = tm.getThemeId(this);
    
    if (resId == 0) {
      // A zero id goes to throwSkinError, which always throws, so super.setTheme never receives 0.
      throwSkinError(new RuntimeException("bad SKIN themeId for me=" + this));
    }
    try {
      super.setTheme(resId);
    } catch (Exception e) {
      Log.e("BasePowerWidgetActivity", "Skin failure", e);
      throwSkinError(e);
    }
  }
  
  @Override
  public final Resources getResources() {
    return skinResources;
  }
  
  @Override
  public final void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }
  
  @Override
  public final void startActivity(Intent intent) {
    super.startActivity(intent);
  }
}
