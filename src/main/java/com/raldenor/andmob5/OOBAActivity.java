/*
 * Shows one out-of-band authentication request read from the intent extras, lets the user approve
 * or deny it, and posts the answer to the request's ack URL. The messaging service in this
 * document starts it with a bundle from `NotificationHelper.Notification.toBundle()`. `onCreate`
 * builds the view first, then loads the notification; `fillUpRequestEntries` enables the buttons.
 * Approval first passes the local check chosen by `isEnforced`; prompts report back through the
 * fragment callbacks or `onActivityResult` into `onAuthSuccess`/`onAuthFailure`. Every path ends
 * in `onFinish`, which returns to the screen behind when the request arrived in the foreground and
 * otherwise removes the task.
 */
package com.raldenor.andmob5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldenor.andmob5.database.CompanyStore;
import com.raldenor.andmob5.threads.AsyncTaskResponse;
import com.raldenor.andmob5.threads.MyAsyncTask;
import com.raldenor.andmob5.util.Constants;
import com.raldenor.andmob5.util.DialogUtils;
import com.raldenor.andmob5.util.NotificationHelper;
import com.raldenor.andmob5.util.UtilsYang;
import com.raldenor.andmob5.widgets.AuthenticationHelper;
import com.raldenor.andmob5.widgets.FingerprintAuthenticationDialogFragment;
import com.raldenor.andmob5.widgets.SettingsFragment;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.ref.WeakReference;

/**
 * Implements the fingerprint/password fragment callback and the error dialog callback, so all
 * prompt and dialog outcomes come back to this activity.
 */
public class OOBAActivity extends AppCompatActivity
		implements FingerprintAuthenticationDialogFragment.Callback, DialogUtils.ErrorDialogCallback {

	/**
	 * Answers which local methods are set up and shows the matching prompt; results arrive
	 * asynchronously through the callbacks below.
	 */
	private AuthenticationHelper authHelper; // Authentication Helper

	private Button btApprove;
	private Button btDeny;
	private TextView tvReqAppName;
	private ProgressBar pbAppLogoIcon;
	private TextView tvReqTime;
	private ImageView ivAppLogo;
	private ImageView companyLogo;
	private ProgressDialog progressDialog;

	/**
	 * Both start null; `fillUpRequestEntries` reads the stored app logo only when both hold a
	 * value.
	 */
	private String appLogoLocalURL = null;
	private String appLogo = null;

	/**
	 * True while the extra details are collapsed, so the next tap on the bar expands them.
	 */
	private boolean seeMoreOrHide = true;

	/**
	 * Stays null when the intent has no extras; in that case `onCreateData` finishes the activity
	 * before any button is enabled.
	 */
	private NotificationHelper.Notification notification = null;

	private static void LOGD(final String message) {
		Log.d("MobileID", message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGD("onCreate() " + this);

		// Must exist before `onCreateData`, because `fillUpRequestEntries` may trigger approval
		// right away, and approval queries `authHelper`.
		this.authHelper = new AuthenticationHelper(this);

		// The views must be bound before `onCreateData` fills them with request data.
		onCreateView();
		onCreateData();
	}

	/**
	 * 
	 * Authentication when local authentication is not enforced. 1. When
	 * isForeground = Yes and isAuthenticated = Yes, bypass 2. Otherwise use the
	 * requested method if it is set up locally, else approve directly.
	 * 
	 */
	private void doAuthzWhenEnforceFalse() {

		// The foreground flag is copied into the notification when it is built. For pushes it
		// comes from `MainActivity.isForeground` at receive time, not at approval time.
		if (notification.getForeground() && authHelper.isAuthenticated()) {
			LOGD("Bypass authentication, because isForeground=Yes and isAuthenticated=Yes.");
			onAuthSuccess();
		} else {
			// Unlike `doAuthzWhenEnforceTrue`, a requested method that is not set up locally falls
			// through to approval. For example, PIN requested with no lock screen configured calls
			// `onAuthSuccess` and sends APPROVED without a prompt.
			switch (notification.getAuth()) {
			case NONE:
				onAuthSuccess();
				break;
			case PIN_APP:
				if(authHelper.isPinEnabled()){
					authHelper.showPasswordFragment(this);
				} else {
					onAuthSuccess();
				}
				break;
			case PIN:
				if(authHelper.hasSetUpLockScreen()){
					authHelper.showLockScreen();				
				} else {
					onAuthSuccess();
				}
				break;
			// When the app PIN is also enabled, the combined fragment is shown; otherwise only the
			// fingerprint fragment is shown.
			case FINGERPRINT_APP:
			case FINGERPRINT:
				if(authHelper.hasEnrolledFingerprint()){
					if(authHelper.isPinEnabled()){
						authHelper.showAuthenticationFragment(this);
					} else {
						authHelper.showFingerprintFragment(this);
					}
				} else {
					onAuthSuccess();
				}
				break;
			case FINGERPRINT_ONLY:
				if(authHelper.hasEnrolledFingerprint()){
					authHelper.showFingerprintFragment(this);
				} else {
					onAuthSuccess();
				}
				break;
			// Face methods always end in the error dialog. Closing it finishes the activity
			// through `onCloseErrorDialog` without sending a response.
			case FACE:
			case FACE_APP:
				onError(R.string.error, R.string.not_support_face);
				break;
			default:
				onError(R.string.error, R.string.auth_error_message);
				break;
			}
		}

	}

	/**
	 * 
	 * Enforce authentication when local authentication is enforced. If the
	 * requested method is not set up locally, notify the reason to user.
	 * 
	 */
	private void doAuthzWhenEnforceTrue() {

		// There is no foreground/authenticated bypass here. NONE still approves directly. Any
		// requested method that is missing locally shows an error and then finishes without
		// sending a response.
		switch (notification.getAuth()) {
		case NONE:
			onAuthSuccess();
			break;
		case PIN_APP:
			if (authHelper.isPinEnabled()) {
				authHelper.showPasswordFragment(this);
			} else {
				onError(R.string.error, R.string.app_pin_not_enabled);
			}
			break;
		case PIN:
			if (authHelper.hasSetUpLockScreen()) {
				authHelper.showLockScreen();
			} else {
				onError(R.string.error, R.string.system_password_not_enabled);
			}
			break;
		case FINGERPRINT_APP:
		case FINGERPRINT:
			if (authHelper.hasEnrolledFingerprint()) {
				if (authHelper.isPinEnabled()) {
					authHelper.showAuthenticationFragment(this);
				} else {
					authHelper.showFingerprintFragment(this);
				}
			} else {
				onError(R.string.error, R.string.fingerprint_not_enabled_ooba);
			}
			break;
		case FINGERPRINT_ONLY:
			if (authHelper.hasEnrolledFingerprint()) {
				authHelper.showFingerprintFragment(this);
			} else {
				onError(R.string.error, R.string.fingerprint_not_enabled_ooba);
			}
			break;
		case FACE:
		case FACE_APP:
			onError(R.string.error, R.string.not_support_face);
			break;
		default:
			onError(R.string.error, R.string.auth_error_message);
			break;
		}
	}

	/**
	 * This is the single success path for every method and for the bypass, so approval always
	 * sends the APPROVED response.
	 */
	private void onAuthSuccess() {
		onApprove(this);
	}

	/**
	 * Failure and cancel send nothing to the server; they only close the screen.
	 */
	private void onAuthFailure() {
		onFinish(this);
	}

	// shows an error dialog; closing it calls onCloseErrorDialog()
	private void onError(int title, int message) {
		DialogUtils.error(this, title, message, this);
	}

	/**
	 * Builds a fresh `Notification` from the extras on every call; returns null when the intent
	 * carries none.
	 */
	private NotificationHelper.Notification getNotification() {
		if (getIntent().getExtras() != null) {
			return new NotificationHelper.Notification(getIntent().getExtras());
		} else {
			return null;
		}
	}

	/**
	 * Runs after `onCreateView`. A missing notification ends the activity here, so later code can
	 * use `notification` without null checks.
	 */
	private void onCreateData() {
		this.notification = getNotification();
		if (this.notification == null) {
			LOGD("Failed to get OOBA notification");
			onFinish(this);
			return;
		}
		LOGD("OOBA request, notification id: " + this.notification.getNid());
		fillUpRequestEntries();
	}

	private void onCreateView() {
		setContentView(R.layout.activity_ooba);

		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.btApprove = (Button) findViewById(R.id.bt_approve);
		this.btDeny = (Button) findViewById(R.id.bt_deny);
		this.tvReqAppName = (TextView) findViewById(R.id.tv_req_app_name);
		this.pbAppLogoIcon = (ProgressBar) findViewById(R.id.pb_app_logo_icon);
		this.tvReqTime = (TextView) findViewById(R.id.tv_req_time);
		this.ivAppLogo = (ImageView) findViewById(R.id.iv_app_logo);
		this.companyLogo = (ImageView) findViewById(R.id.image_logo);
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setCancelable(false);

		this.btApprove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBtnApprove(v.getContext());
			}
		});
		this.btDeny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBtnDeny(v.getContext());
			}
		});

		// Both buttons stay disabled until `fillUpRequestEntries` has loaded the request, so no
		// click can run before `notification` is set.
		this.btApprove.setEnabled(false);
		this.btDeny.setEnabled(false);

		final TextView tvSeeAll = (TextView) findViewById(R.id.tv_see_all);
		RelativeLayout moreContentLayout = (RelativeLayout) findViewById(R.id.more_content_view_bar);
		// Expanding inflates `see_more_request` into `ll_more_content`, holding the message and
		// client IP. Collapsing removes those views, so each expand re-inflates them from the
		// notification.
		moreContentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ImageView ivMoreIndicator = (ImageView) findViewById(R.id.iv_more_content_indicator);
				final ScrollView scrollRequest = (ScrollView) OOBAActivity.this.findViewById(R.id.scroll_request);
				LinearLayout layout = (LinearLayout) OOBAActivity.this.findViewById(R.id.ll_more_content);
				if (seeMoreOrHide) {
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View moreContentLayoutView = layoutInflater.inflate(R.layout.see_more_request, layout, false);
					layout.addView(moreContentLayoutView);
					final TextView tvReqMsg = (TextView) moreContentLayoutView.findViewById(R.id.tv_req_msg);
					final TextView tvReqIpAddress = (TextView) moreContentLayoutView.findViewById(R.id.tv_req_ip_address);
					tvReqMsg.setText(notification.getAppMsg());
					tvReqIpAddress.setText(notification.getClientIp());
					// Posted so the scroll runs after the newly added view has been laid out;
					// scrolling immediately would use the old content height.
					scrollRequest.post(new Runnable() {
						@Override
						public void run() {
							scrollRequest.fullScroll(View.FOCUS_DOWN);
						}
					});
					tvSeeAll.setText(getResources().getString(R.string.hide));
					ivMoreIndicator.setBackgroundResource(R.drawable.ic_expand_less);
					seeMoreOrHide = false;
				} else {
					scrollRequest.post(new Runnable() {
						@Override
						public void run() {
							scrollRequest.fullScroll(View.FOCUS_UP);
						}
					});
					layout.removeAllViews();
					tvSeeAll.setText(getResources().getString(R.string.tv_see_all));
					ivMoreIndicator.setBackgroundResource(R.drawable.ic_expand_more);
					seeMoreOrHide = true;
				}
			}
		});

	}

	private void onClickBtnDeny(final Context context) {
		LOGD("Deny button be clicked...");

		// Disabled before the request starts, so a second tap cannot send another response.
		disableApproveDenyBtns();

		// The activity is held weakly; the callback receives the activity to show the toast and
		// finish.
		MyAsyncTask myAsyncTask = new MyAsyncTask(new WeakReference<AppCompatActivity>((AppCompatActivity) context),
				new AsyncTaskResponse<String>() {
					@Override
					public void processFinish(String output, Activity activity) {
						// A null result stands for a failed call and is replaced with a readable
						// message before the toast.
						if (output == null) output = getString(R.string.error_msg_is_null); // an HTTP error status
						Toast.makeText(activity.getApplicationContext(), output, Toast.LENGTH_LONG).show();
						onFinish(activity);
					}
				});
		// Arguments are the task name, the ack URL, the session id from the notification, and the
		// decision constant.
		myAsyncTask.execute("ResponseTask", notification.getAckUrl(), notification.getSid(), Constants.DENIED);
	}

	private void onClickBtnApprove(final Context context) {
		LOGD("Approve button be clicked...");

		// Either the request's own flag or the local setting is enough to select strict mode.
		if (isEnforced()) {
			doAuthzWhenEnforceTrue();
		} else {
			doAuthzWhenEnforceFalse();
		}
	}

	private boolean isEnforced() {
		return notification.getEnforceLocalAuthentication() || authHelper.isEnabledEnforceOOBAAuthc();
	}

	/**
	 * The context is cast to `AppCompatActivity`. Callers pass either this activity or a button's
	 * context.
	 */
	private void onApprove(final Context context) {
		LOGD("Start to send OOBA response to server...");

		disableApproveDenyBtns();

		MyAsyncTask myAsyncTask = new MyAsyncTask(new WeakReference<AppCompatActivity>((AppCompatActivity) context),
				new AsyncTaskResponse<String>() {
					@Override
					public void processFinish(String output, Activity activity) {
						if (output == null) output = getString(R.string.error_msg_is_null); // an HTTP error status
						Toast.makeText(activity.getApplicationContext(), output, Toast.LENGTH_LONG).show();
						onFinish(activity);
					}
				});
		myAsyncTask.execute("ResponseTask", notification.getAckUrl(), notification.getSid(), Constants.APPROVED);
	}

	@Override
	protected void onResume() {
		LOGD("onResume() + " + this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		LOGD("onPause() + " + this);

		// Cancellation is handed to the notification object each time the screen pauses; the
		// helper skips it when no notification was loaded.
		cancelNotification();

		super.onPause();
	}

	private void onFinish(Activity activity) {
		// A foreground request goes back to the screen underneath. Otherwise the activity was
		// started in its own task, so on API 21+ the task is also removed; older versions can only
		// finish.
		if (this.notification != null && this.notification.getForeground()) { // Redirect to MainActivity
			LOGD("onFinish() OOBA. redirect to MainActivity");
			onBackPressed();
		} else { // finish current activity and remove its task
			LOGD("onFinish() OOBA.");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				super.finishAndRemoveTask();
			} else {
				super.finish();
			}
		}
	}

	private void disableApproveDenyBtns() {
		if (this.btApprove != null) {
			this.btApprove.setEnabled(false);
		}
		if (this.btApprove != null) {
			this.btDeny.setEnabled(false);
		}
	}

	private void fillUpRequestEntries() {
		// Set text values
		tvReqAppName.setText(notification.getAppName());
		pbAppLogoIcon.setVisibility(View.INVISIBLE);

		if (UtilsYang.exists(this.appLogoLocalURL) && UtilsYang.exists(this.appLogo)) {
			String logoImageName = UtilsYang.getImageName(this.appLogo);
			UtilsYang.setImageViewImageFromStorage(ivAppLogo, logoImageName);
		}

		// The server time string is converted to local time using `UtilsYang.DATE_FORMAT`.
		tvReqTime.setText(UtilsYang.convert2LocalDateTimeStr(notification.getServerTime(), UtilsYang.DATE_FORMAT));
		onCreateCompanyInfo();
		btApprove.setEnabled(true);
		btDeny.setEnabled(true);

		// Both flags are nullable `Boolean`s. A true value replays the same path as tapping the
		// button, and approve takes precedence when both are true.
		if (notification.getApprove() != null && notification.getApprove()) {
			onClickBtnApprove(this);
		} else if (notification.getDenied() != null && notification.getDenied()) {
			onClickBtnDeny(this);
		}
	}

	/**
	 * Looks up the company logo URL by company id. A missing id or URL leaves the layout's default
	 * image untouched.
	 */
	private void onCreateCompanyInfo() {
		pbAppLogoIcon.setVisibility(View.INVISIBLE);

		if (!UtilsYang.exists(notification.getCompanyId())) {
			return;
		}

		String imgURL = CompanyStore.logo(this, notification.getCompanyId());

		if (UtilsYang.exists(imgURL)) {
			// Create some options
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logo)
					.showImageForEmptyUri(R.drawable.logo).showImageOnFail(R.drawable.logo).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

			// Create config
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
					.defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).diskCacheSize(100 * 1024 * 1024).build();

			// Initialize ImageLoader with created configuration.
			ImageLoader.getInstance().init(config);

			ImageLoader.getInstance().displayImage(imgURL, this.companyLogo);
		}
	}

	/**
	 * The crypto object and next step are ignored here; success always leads to approval.
	 */
	@Override
	public void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject, SettingsFragment.NextStep nextStep) {
		LOGD("Successed to authorise by fingerprint.");
		onAuthSuccess();
	}

	/**
	 * The entered password and next step are ignored; success always leads to approval.
	 */
	@Override
	public void onPasswordAuthenticated(String password, SettingsFragment.NextStep nextStep) {
		LOGD("Successed to authorise by password.");
		onAuthSuccess();
	}

	/**
	 * An error and a cancel are treated the same way: the screen closes without responding.
	 */
	@Override
	public void onAuthcError() {
		onAuthFailure();
	}

	@Override
	public void onAuthcCancel() {
		LOGD("Cancel callback be triggered");
		onAuthFailure();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Only the device-credential request is handled here. Any result other than `RESULT_OK`
		// counts as failure, and the toast is shown after finishing starts.
		if (requestCode == AuthenticationHelper.REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
			if (resultCode == RESULT_OK) {
				LOGD("Successed to authorise by system credential");
				onAuthSuccess();
			} else {
				LOGD("Failed to authorise by system credential");
				onAuthFailure();
				Toast.makeText(this, "Authentication failed.", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * For ErrorDialogCallback: called when the error dialog is closed.
	 */
	@Override
	public void onCloseErrorDialog() {
		// Every error dialog in this activity ends the request without sending a response.
		LOGD("Close error dialog.");
		onFinish(this);
	}

	/**
	 * Guards the paused-before-load case, where `notification` is still null.
	 */
	private void cancelNotification() {
		if (notification != null) {
			notification.cancel(this);
		}
	}
}
