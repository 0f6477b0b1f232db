/*
 * Shows a dialog-style screen that either starts the installed player package or opens its store
 * page, and can hide this app's launcher icon. onCreate first checks whether the player is
 * installed and stores the result in playerPackageInfo. It then inflates the layout named by a
 * theme attribute, keeps one button and hides two, and builds the message text. onClick later
 * reads playerPackageInfo to decide what the button does, and it toggles the launcher component
 * from the checkbox.
 */
package com.lanvobex.audioplayer.unlock;

import app.ui.BaseSkinActivity;
import app.ui.Checks;
import app.ui.DialogHost;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.DialogHelper;
import com.lanvobex.widget.base.FastButton;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.FastTextView;

public class RedirectorActivity extends BaseSkinActivity implements DialogHost, View.OnClickListener {
	/**
	 * This is the component the hide-icon checkbox enables or disables. It points at
	 * LauncherRedirectorActivity in this package.
	 */
	public final ComponentName launcherComponent = new ComponentName("com.lanvobex.audioplayer.unlock",
				"com.lanvobex.audioplayer.unlock.LauncherRedirectorActivity");

	/**
	 * Set once in onCreate. It is null when the player package is not installed, and onClick uses
	 * it to choose between launching the player and opening the store.
	 */
	public PackageInfo playerPackageInfo;

	/**
	 * A button id missing from the layout fails the null check. A visible button gets this
	 * activity as its click listener, but its separator is left untouched. A hidden button is set
	 * to GONE, and so is its separator unless separatorId is 0.
	 */
	public final FastButton setupButton(FastLayout layout, final int btnId, final int separatorId, boolean visible) {
		final View btnView = layout.findChildById(btnId);
		Checks.checkNotNull(btnView);
		final FastButton btn = (FastButton)btnView;
		final View separator = (separatorId != 0)? layout.findChildById(separatorId) : null;
		if(visible) {
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
			if(separator != null) separator.setVisibility(View.GONE);
		}
		return btn;
	}

	@Override
	public final void onClick(final View v) {
		switch(v.getId()) {
			case R.id.button1: {
				try {
					if(playerPackageInfo != null) {
						// REORDER_TO_FRONT brings an already running instance of that activity
						// forward instead of starting another one.
						Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.lanvobex.audioplayer",
									"com.lanvobex.audioplayer.StartupActivity");
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.lanvobex.audioplayer"));
						startActivity(intent);
					}
					// The dialog is hidden only after startActivity returns. If a start fails or
					// the helper is missing, control jumps to the catch and the screen stays open.
					final DialogHelper helper = DialogBehavior.fromContext(this);
					if(helper == null) throw new AssertionError();
					helper.hideDialog(false);
				} catch(Throwable ex) {
					Log.e("RedirectorActivity", "", ex);
				}
				break;
			}
			case R.id.hide_icon: {
				// isChecked already holds the state after the click. Checking disables the
				// launcher component and unchecking enables it, and DONT_KILL_APP keeps this
				// process alive through the change.
				final CheckBox checkBox = (CheckBox)v;
				if(checkBox.isChecked()) {
					try {
						getPackageManager().setComponentEnabledSetting(launcherComponent,
									PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
						Toast.makeText(this, R.string.icon_hidden, Toast.LENGTH_LONG).show();
					} catch(Throwable ex) {
						Log.e("RedirectorActivity", "", ex);
					}
				} else {
					try {
						getPackageManager().setComponentEnabledSetting(launcherComponent,
									PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
						Toast.makeText(this, R.string.icon_shown, Toast.LENGTH_LONG).show();
					} catch(Throwable ex) {
						Log.e("RedirectorActivity", "", ex);
					}
				}
				break;
			}
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class may have finished the activity already, in which case no further setup is
		// done.
		if(isFinishing()) return;

		try {
			// NameNotFoundException means the player is not installed, which the null value
			// records.
			playerPackageInfo = getPackageManager().getPackageInfo("com.lanvobex.audioplayer", 0);
		} catch(PackageManager.NameNotFoundException ex) {
			playerPackageInfo = null;
		}

		// The layout comes from the theme. A missing attribute resolves to 0 and aborts creation.
		final TypedArray styledAttribs = obtainStyledAttributes(new int[] {R.attr.dialogLayout});
		final int dialogLayout = styledAttribs.getResourceId(0, 0);
		styledAttribs.recycle();
		if(dialogLayout == 0) throw new RuntimeException("no dialogLayout attr for me=" + this);

		// init GUI
		setContentView(dialogLayout);
		setTitle(R.string.unlocker);
		final View buttonsLayout = findViewById(R.id.buttons_layout);
		Checks.checkNotNull(buttonsLayout);
		FastLayout layout = (FastLayout)buttonsLayout;
		// Only button1 is shown. Buttons 2 and 3 are hidden together with their separators.
		FastButton btn1 = setupButton(layout, R.id.button1, R.id.separator, true);
		setupButton(layout, R.id.button2, R.id.separator2, false);
		setupButton(layout, R.id.button3, R.id.separator3, false);

		TextView msg2 = findViewById(R.id.msg2);

		SpannableStringBuilder ssb = new SpannableStringBuilder();

		// The three messages are joined with a blank line between each.
		ssb.append(getText(R.string.install_trial_version_msg)).append("\n\n").append(getText(R.string.unlocker_remove_msg)).append("\n\n").append(getText(
					R.string.unlocker_free_reinstall_msg));

		msg2.setText(ssb);

		final CheckBox hideIcon = findViewById(R.id.hide_icon);
		// If the player is missing, the button reads "install" and the checkbox is hidden. If it
		// is installed, msg1 is hidden and the button starts the player instead.
		if(playerPackageInfo == null) {
			btn1.setText(btn1.getResources().getString(R.string.install));
			hideIcon.setVisibility(View.GONE);
		} else {
			findViewById(R.id.msg1).setVisibility(View.GONE);
			btn1.setText(btn1.getResources().getString(R.string.start_poweramp));
		}

		// The hide-icon option is not offered on API 29+
		if(Build.VERSION.SDK_INT >= 29) {
			hideIcon.setVisibility(View.GONE);
		} else {
			// The initial check state mirrors the launcher component's current enabled setting.
			hideIcon.setChecked(getPackageManager().getComponentEnabledSetting(launcherComponent) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			hideIcon.setOnClickListener(this);
		}
	}

	/**
	 * A FastTextView receives the title as a plain String, so any spans are lost there, while a
	 * plain TextView keeps them. The activity's own title is set in either case.
	 */
	@Override
	public final void setTitle(final CharSequence title) {
		final View titleView = findViewById(R.id.title);
		if(titleView instanceof FastTextView) {
			final FastTextView v = (FastTextView)titleView;
			if(title != null) {
				v.setText(title.toString());
			} else {
				v.setText(null);
			}
		} else if(titleView instanceof TextView) {
			((TextView)titleView).setText(title);
		}
		super.setTitle(title);
	}


	@Override
	public final void setTitle(final int titleId) {
		// The resource id is resolved to a string first, so both overloads end up in the
		// CharSequence path above.
		setTitle(getString(titleId));
	}

	@Override
	public final void finish() {
		super.finish();
	}

	@Override
	public final void setContentView(final int layoutResId) {
		// Every content-view request goes through applyContentViewFlags rather than the
		// framework's setContentView.
		applyContentViewFlags(layoutResId);
	}
}
