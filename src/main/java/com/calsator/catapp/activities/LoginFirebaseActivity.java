/*
 * Login screen that signs users in, registers them, sends password resets and changes emails
 * through Firebase Authentication, then trades a verified, approved user for customer keys from
 * the CAT web API before opening CATActivity. A spinner picks one of four modes, each showing its
 * own set of fields, and the action button or keyboard action sends the typed values to the
 * matching method once validateForm passes. An auth state listener, attached between onStart and
 * onStop, mirrors the user's verification flag into the realtime database under a key built by
 * getFBKey and then calls updateUI. updateUI lets the user in only when the email is verified and
 * an approval flag cached in shared preferences is set; onDataChange and onChildChanged refresh
 * that flag from the user's database node and rerun updateUI when it changes. After a successful
 * CAT login, each customer's keys are written row by row through CalibrationProvider.
 */
package com.calsator.catapp.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsator.catapp.R;
import com.calsator.catapp.catapi.CatAPI;
import com.calsator.catapp.datamodel.CustomersId;
import com.calsator.catapp.db.CalibrationProvider;
import com.calsator.catapp.db.CalibrationSQLCipherHelper;
import com.calsator.catapp.services.FileManagerService;
import com.calsator.catapp.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own click listener and its own database listener, so this same instance is
 * handed to the query by the auth listener and removed from it again in updateUI.
 */
public class LoginFirebaseActivity extends AppCompatActivity implements
		View.OnClickListener, ChildEventListener,
		ValueEventListener {

	private static final String TAG = LoginFirebaseActivity.class.getName();
	/**
	 * validateForm rejects shorter passwords; a seven-character password gets the length error.
	 */
	private final static int PASSWORD_MIN_LENGTH = 8;
	/**
	 * Request code for opening the system settings screen; onActivityResult matches it to check
	 * connectivity again.
	 */
	private final int WIRELESS_SETTINGS = 2;
	/**
	 * Set while changeEmail runs, so the sign-in it performs does not make the auth listener call
	 * updateUI and replace the form; cleared when sign-in fails or when the email update finishes.
	 */
	private boolean mChangeEmail = false;

	private FirebaseAuth mAuth;

	private FirebaseAuth.AuthStateListener mAuthListener;

	private FirebaseDatabase mDatabase;

	/**
	 * Query on the user's own node, created by the auth listener only for a verified user with an
	 * email; updateUI uses it in its approved branch, so it must already be set by then.
	 */
	private Query mQuery;

	private EditText mEmailField, mNewEmailField, mPasswordField, mPasswordRepeatField;

	/**
	 * Created lazily by showProgressDialog and reused afterwards; public so tests can reach it.
	 */
	@VisibleForTesting
	public ProgressDialog mProgressDialog;

	/**
	 * No-connection prompt built once in onCreate and shown by onClick when sign-in is requested
	 * while offline.
	 */
	private AlertDialog dialog;

	/**
	 * Holds the cached approval flag, the user id and the multi-company flag that this screen
	 * reads and writes.
	 */
	private SharedPreferences mSharedPreferences;

	private Spinner mSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_firebase);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

		// Views
		mEmailField = findViewById(R.id.field_email);
		mNewEmailField = findViewById(R.id.field_new_email);
		mPasswordField = findViewById(R.id.field_password);
		mPasswordRepeatField = findViewById(R.id.field_repeat_password);

		// In reset-password mode the password layout is GONE, so the keyboard action on the email
		// field sends the reset mail; otherwise it returns false and the default editor action
		// runs.
		mEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (findViewById(R.id.layout_password).getVisibility() == View.GONE) {
					resetPassword(mEmailField.getText().toString().toLowerCase());
					return true;
				}
				return false;
			}
		});

		// The repeat layout is GONE in both sign-in and change-email modes, so in either one the
		// keyboard action on the password field signs in with the lowercased email.
		mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (findViewById(R.id.layout_repeat_password).getVisibility() == View.GONE) {
					signIn(mEmailField.getText().toString().toLowerCase(), mPasswordField.getText().toString());
					return true;
				}
				return false;
			}
		});

		// Registers when the action id is the register id or DONE; the email is lowercased but the
		// password is passed as typed.
		mPasswordRepeatField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == R.id.register || actionId == EditorInfo.IME_ACTION_DONE) {
					createAccount(mEmailField.getText().toString().toLowerCase(), mPasswordField.getText().toString());
					return true;
				}
				return false;
			}
		});

		// Buttons
		findViewById(R.id.sign_out_button).setOnClickListener(this);
		findViewById(R.id.login_action_button).setOnClickListener(this);

		// Login actions spinner
		mSpinner = findViewById(R.id.spinner_login_register);
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
				R.array.login_actions_array, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
		mSpinner.setAdapter(spinnerAdapter);

		// Modes are matched by comparing the selected text with string resources, so the spinner
		// array entries must equal those strings exactly; an entry that matches none leaves the
		// layout as it was.
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				String selection = adapterView.getItemAtPosition(position).toString();

				// Sign-in mode shows email and password plus the guest switch.
				if (selection.equals(getString(R.string.action_sign_in))) {
					mEmailField.setImeActionLabel(null, 0);
					mPasswordField.setImeActionLabel(getString(R.string.action_sign_in_short), EditorInfo.IME_ACTION_NONE);
					mPasswordRepeatField.setImeActionLabel(null, 0);
					findViewById(R.id.layout_email).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_new_email).setVisibility(View.GONE);
					findViewById(R.id.layout_password).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_repeat_password).setVisibility(View.GONE);
					findViewById(R.id.layout_actions).setVisibility(View.VISIBLE);
					findViewById(R.id.swLoginGuest).setVisibility(View.VISIBLE);
					findViewById(R.id.register_is_pending).setVisibility(View.GONE);
					findViewById(R.id.sign_out_button).setVisibility(View.GONE);
				} else if (selection.equals(getString(R.string.action_register))) {
					mEmailField.setImeActionLabel(null, 0);
					mPasswordField.setImeActionLabel(null, EditorInfo.IME_ACTION_GO);
					mPasswordRepeatField.setImeActionLabel(getString(R.string.action_register), EditorInfo.IME_ACTION_UNSPECIFIED);
					findViewById(R.id.layout_email).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_new_email).setVisibility(View.GONE);
					findViewById(R.id.layout_password).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_repeat_password).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_actions).setVisibility(View.VISIBLE);
					findViewById(R.id.swLoginGuest).setVisibility(View.INVISIBLE);
					findViewById(R.id.register_is_pending).setVisibility(View.GONE);
					findViewById(R.id.sign_out_button).setVisibility(View.GONE);
				} else if (selection.equals(getString(R.string.action_reset_password))) {
					mEmailField.setImeActionLabel(getString(R.string.action_reset_password_short), EditorInfo.IME_ACTION_SEARCH);
					mPasswordField.setImeActionLabel(null, EditorInfo.IME_ACTION_GO);
					mPasswordRepeatField.setImeActionLabel(null, 0);
					findViewById(R.id.layout_email).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_new_email).setVisibility(View.GONE);
					findViewById(R.id.layout_password).setVisibility(View.GONE);
					findViewById(R.id.layout_repeat_password).setVisibility(View.GONE);
					findViewById(R.id.layout_actions).setVisibility(View.VISIBLE);
					findViewById(R.id.swLoginGuest).setVisibility(View.INVISIBLE);
					findViewById(R.id.register_is_pending).setVisibility(View.GONE);
					findViewById(R.id.sign_out_button).setVisibility(View.GONE);
				} else if (selection.equals(getString(R.string.action_change_email))) {
					mEmailField.setImeActionLabel(null, 0);
					mPasswordField.setImeActionLabel(null, 0);
					mPasswordRepeatField.setImeActionLabel(null, 0);
					findViewById(R.id.layout_email).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_new_email).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_password).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_repeat_password).setVisibility(View.GONE);
					findViewById(R.id.layout_actions).setVisibility(View.VISIBLE);
					findViewById(R.id.swLoginGuest).setVisibility(View.INVISIBLE);
					findViewById(R.id.register_is_pending).setVisibility(View.GONE);
					findViewById(R.id.sign_out_button).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Do nothing
			}
		});

		((SwitchCompat) findViewById(R.id.swLoginGuest)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Guest mode fills in the guest credentials from resources, hides both fields and
				// locks the spinner on its first entry; validateForm then skips the hidden
				// password but still checks the guest email format.
				if (isChecked) {
					mEmailField.setText(getString(R.string.guest_login));
					mPasswordField.setText(getString(R.string.guest_password));
					mEmailField.setEnabled(false);
					findViewById(R.id.layout_email).setVisibility(View.GONE);
					findViewById(R.id.layout_password).setVisibility(View.GONE);
					mSpinner.setSelection(0, true);
					mSpinner.setEnabled(false);
				} else {
					// Unchecking clears both fields and turns input and the spinner back on.
					mEmailField.setText("");
					mEmailField.setEnabled(true);
					mPasswordField.setText("");
					findViewById(R.id.layout_email).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_password).setVisibility(View.VISIBLE);
					mSpinner.setEnabled(true);
				}
				Log.d("LOGIN", "Log as guest: " + isChecked);
			}
		});

		// Initialize Firebase Auth
		mAuth = FirebaseAuth.getInstance();
		mDatabase = FirebaseDatabase.getInstance();

		// All user nodes live under "users", keyed by getFBKey.
		final DatabaseReference writeReference = mDatabase.getReference("users");
		mAuthListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
				FirebaseUser user = firebaseAuth.getCurrentUser();

				if (user != null) {

					// Store whether the user email is verified

					Map<String, Object> fbUpdates = new HashMap<>();
					// The verification flag is rewritten on every call, so the node picks up a
					// verification done outside the app.
					fbUpdates.put("emailVerified", user.isEmailVerified());
					writeReference.child(getFBKey(user)).updateChildren(fbUpdates);


					// User is signed in
					if (user.getEmail() != null && (user.isEmailVerified())) {
						// equalTo on the key matches at most one child, the user's own node;
						// keepSynced keeps it cached locally and its values arrive in
						// onDataChange.
						mQuery = writeReference.orderByKey().equalTo(getFBKey(user));
						mQuery.keepSynced(true);
						mQuery.addValueEventListener(LoginFirebaseActivity.this);
					}

					Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
				} else {
					// User is signed out
					Log.d(TAG, "onAuthStateChanged:signed_out");
				}
				// While an email change is running the screen is left alone; updateUI would
				// otherwise hide the form or show the pending screen in the middle of the change.
				if (mChangeEmail)
					return;
				updateUI(user);
			}
		};

        // Offline prompt: the negative button only shows a toast, and the positive one opens
        // system settings with WIRELESS_SETTINGS as the request code.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.no_internet_connection_title));
        builder.setMessage(getString(R.string.activate_internet_question));
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.showToast(LoginFirebaseActivity.this, getString(R.string.internet_required));
                    }
                }
        );

        builder.setPositiveButton("S\u00ed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivityForResult(intent, WIRELESS_SETTINGS);
                    }
                }
        );
        dialog = builder.create();

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_notification)
						.setLargeIcon(BitmapFactory.decodeResource(getResources(),
								R.drawable.logo_cat_ruler));

		// Logs each extra of the launching intent for debugging.
		if (getIntent().getExtras() != null) {
			for (String key : getIntent().getExtras().keySet()) {
				Object value = getIntent().getExtras().get(key);
				Log.d("MAIN", "Key: " + key + " Value: " + value);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The listener is attached only while the activity is started; onStop detaches it and
		// hides any open progress dialog.
		mAuth.addAuthStateListener(mAuthListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mAuthListener != null) {
			mAuth.removeAuthStateListener(mAuthListener);
		}
		hideProgressDialog();
	}

	/**
	 * One indeterminate dialog is reused, and only its message changes.
	 */
	public void showProgressDialog(String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
		}
		mProgressDialog.setMessage(message);

		mProgressDialog.show();
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Registration path: validate, refuse the guest address, then create the Firebase account with
	 * the trimmed email and password.
	 */
	private void createAccount(String email, String password) {
		Log.d(TAG, "createAccount:" + email);
		if (!validateForm()) {
			return;
		}
		if (email.trim().equals(getString(R.string.guest_login))) {
			Utils.showToast(this, getString(R.string.guest_login_register));
		} else {
			showProgressDialog(getString(R.string.registering_firebase));

			mAuth.createUserWithEmailAndPassword(email.trim(), password.trim())
					.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							Log.d(TAG, "createUserWithEmail:onComplete:" + task.isSuccessful());

							// If registration fails, display a message to the user. If it succeeds
							// the auth state listener will be notified and logic to handle the
							// signed in user can be handled in the listener.
							if (!task.isSuccessful()) {
								// A failure whose message equals the stored default text gets the
								// specific email error; every other failure gets the generic
								// registration error.
								String errorMessage;
								if (task.getException().getMessage().equals(getString(R.string.error_register_email_default))) {
									errorMessage = getString(R.string.error_register_email);
								} else {
									errorMessage = getString(R.string.error_register_failed);
								}
								Utils.showToast(LoginFirebaseActivity.this, errorMessage);
							} else {
								// On success the local approval flag is reset to false and the
								// user's node is seeded with approvedCAT false, the email, the
								// verification flag and the messaging token, so updateUI keeps the
								// user on a pending screen until approvedCAT changes in the
								// database.
								mSharedPreferences.edit().putBoolean(getString(R.string.user_validated_cat), false).apply();
								FirebaseUser currentUser = mAuth.getCurrentUser();
								DatabaseReference writeReference = mDatabase.getReference("users");
								String fbKey = getFBKey(currentUser);
								writeReference.child(fbKey).child("approvedCAT").setValue(false);
								writeReference.child(fbKey).child("email").setValue(currentUser.getEmail());
								writeReference.child(fbKey).child("emailVerified").setValue(currentUser.isEmailVerified());
								writeReference.child(fbKey).child("tokenMessaging").setValue(FirebaseInstanceId.getInstance().getToken());

								// Save email and keys to database
								ContentValues fields = new ContentValues();
								fields.put("email", currentUser.getEmail());
								fields.put("uid", currentUser.getUid());
								fields.put("company_name", "");
								fields.put("velneo", "");
								fields.put("apache", "");
								fields.put("nfc", "");
								getContentResolver().insert(CalibrationProvider.CONTENT_URI_KEYS, fields);

							}
							hideProgressDialog();
						}
					});
		}
	}

	/**
	 * Email change: sign in with the current credentials, then update the email on the signed-in
	 * account, with mChangeEmail keeping the auth listener away from the UI in between.
	 */
	private void changeEmail(final String email, final String password, final String newEmail) {
		if (!validateForm()) {
			return;
		}
		if (email.trim().equals(getString(R.string.guest_login))) {
			Utils.showToast(this, getString(R.string.guest_login_register));
		} else {
			mChangeEmail = true;
			showProgressDialog(getString(R.string.connecting_firebase));

			mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(@NonNull Task<AuthResult> task) {
					Log.d(TAG, "changePassword:onComplete:" + task.isSuccessful());

					// If sign in fails, display a message to the user. If it succeeds,
					// update the email of the signed in user.
					if (!task.isSuccessful()) {
						Log.wtf(TAG, "changePassword:failed", task.getException());
						try {
							String message = task.getException().getMessage();
							String errorMessage;
							// Failure messages are matched against resource strings; a disabled
							// account also has its certificates deleted through FileManagerService
							// before the message is shown.
							if (message.equals(getString(R.string.error_user_not_found))) {
								errorMessage = getString(R.string.error_invalid_email);
							} else if (message.equals(getString(R.string.error_wrong_password))) {
								errorMessage = getString(R.string.error_invalid_password);
							} else if (message.equals(getString(R.string.error_user_account_disabled))) {
								errorMessage = getString(R.string.error_user_disabled);
								FileManagerService.deleteCertificates(getApplicationContext());
							} else {
								errorMessage = getString(R.string.error_change_email);
							}
							Utils.showToast(LoginFirebaseActivity.this, errorMessage);
							mChangeEmail = false;
						} catch (NullPointerException npe) {
							Crashlytics.logException(npe);
						}
					} else {
						try {
							mAuth.getCurrentUser().updateEmail(newEmail)
									.addOnCompleteListener(LoginFirebaseActivity.this, new OnCompleteListener<Void>() {
										@Override
										public void onComplete(@NonNull Task<Void> task) {
											if (!task.isSuccessful()) {
												Utils.showToast(LoginFirebaseActivity.this, getString(R.string.error_change_email));
											} else {
												// After the update the account is reauthenticated
												// with its new email and the typed password, and the
												// email field is set to the new address.
												FirebaseUser currentUser = mAuth.getCurrentUser();
												currentUser.reauthenticate(EmailAuthProvider.getCredential(currentUser.getEmail(), mPasswordField.getText().toString()));
												mEmailField.setText(mNewEmailField.getText().toString().toLowerCase());
												DatabaseReference writeReference = mDatabase.getReference("users");
												String fbKey = getFBKey(currentUser);
												writeReference.child(fbKey).child("email").setValue(currentUser.getEmail());
												writeReference.child(fbKey).child("emailVerified").setValue(currentUser.isEmailVerified());
												writeReference.child(fbKey).child("tokenMessaging").setValue(FirebaseInstanceId.getInstance().getToken());
												// approvedCAT is reset, so the new address needs
												// approval again before updateUI lets the user in.
												writeReference.child(fbKey).child("approvedCAT").setValue(false);

												Utils.showToast(LoginFirebaseActivity.this, getString(R.string.success_change_email));
												// Shows the pending screen, with a back caption on
												// the sign-out button.
												userValidationPending(getString(R.string.register_email_sent), getString(R.string.sign_out_button_caption_back));
											}
											mChangeEmail = false;
										}
									});
						} catch (NullPointerException npe) {
                            Crashlytics.logException(npe);
						}
					}
					hideProgressDialog();
				}
			});
		}
	}


	/**
	 * Sends a reset mail for any valid non-guest address and returns the spinner to its first
	 * entry; the send result is not awaited, so the toast appears at once.
	 */
	private void resetPassword(String email) {
		if (!validateForm()) {
			return;
		}
		if (email.trim().equals(getString(R.string.guest_login))) {
			Utils.showToast(this, getString(R.string.guest_login_register));
		} else {
			mAuth.sendPasswordResetEmail(email);
			Utils.showToast(this, getString(R.string.change_password_email_sent));
            mSpinner.setSelection(0, true);
		}
	}

	// Key built from the email domain name and part of the user's UID
	private String getFBKey(FirebaseUser user) {
		String email = user.getEmail();
		String company = email.substring(email.indexOf("@") + 1,
				email.indexOf("@") + email.substring(email.indexOf("@"), email.length()).indexOf("."));
		// Characters 7 to 11 of the UID, five in all, follow a dash, giving "example-" plus those
		// five characters; the UID must be at least 12 characters long.
		String suffix = user.getUid().substring(7, 12);
		return company.concat("-").concat(suffix);
	}

	/**
	 * Hides every form part and shows only the message and the sign-out button with the given
	 * caption; used for an unverified email, for pending approval and after an email change.
	 */
	private void userValidationPending(String message, String buttonCaption) {
		findViewById(R.id.layout_email).setVisibility(View.GONE);
		findViewById(R.id.layout_new_email).setVisibility(View.GONE);
		findViewById(R.id.layout_repeat_password).setVisibility(View.GONE);
		findViewById(R.id.layout_password).setVisibility(View.GONE);
		findViewById(R.id.layout_actions).setVisibility(View.GONE);
		findViewById(R.id.swLoginGuest).setVisibility(View.GONE);
		Button signOutButton = findViewById(R.id.sign_out_button);
		signOutButton.setText(buttonCaption);
		signOutButton.setVisibility(View.VISIBLE);
		TextView registerIsPending = findViewById(R.id.register_is_pending);
		registerIsPending.setText(message);
		registerIsPending.setVisibility(View.VISIBLE);
	}

	/**
	 * Sign-in path: success is handled by the auth listener through updateUI, and only failures
	 * are handled here.
	 */
	private void signIn(String email, String password) {
		Log.d(TAG, "signIn:" + email);
		if (!validateForm()) {
			return;
		}

		showProgressDialog(getString(R.string.connecting_firebase));

		// [START sign_in_with_email]
		mAuth.signInWithEmailAndPassword(email, password)
				.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(@NonNull Task<AuthResult> task) {
						Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

						// If sign in fails, display a message to the user. If sign in succeeds
						// the auth state listener will be notified and logic to handle the
						// signed in user can be handled in the listener.
						if (!task.isSuccessful()) {
							Log.wtf(TAG, "signInWithEmail:failed", task.getException());
							try {
								String message = task.getException().getMessage();
								String errorMessage;
								// Same message-to-resource mapping as in changeEmail, including
								// certificate deletion for a disabled account; a null exception or
								// message is logged to Crashlytics instead of being shown.
								if (message.equals(getString(R.string.error_user_not_found))) {
									errorMessage = getString(R.string.error_invalid_email);
								} else if (message.equals(getString(R.string.error_wrong_password))) {
									errorMessage = getString(R.string.error_invalid_password);
								} else if (message.equals(getString(R.string.error_user_account_disabled))) {
									errorMessage = getString(R.string.error_user_disabled);
									FileManagerService.deleteCertificates(getApplicationContext());
								} else {
									errorMessage = getString(R.string.error_login_failed);
								}
								Utils.showToast(LoginFirebaseActivity.this, errorMessage);

							} catch (NullPointerException npe) {
								Crashlytics.logException(npe);
							}
						}
						hideProgressDialog();
					}
				});
		// [END sign_in_with_email]
	}

	private void signOut() {
		// The form is reset directly instead of waiting for the auth listener.
		mAuth.signOut();
		updateUI(null);
	}

	/**
	 * Sets or clears an error on each checked field and returns false if any check failed; every
	 * check runs, so all errors show at once.
	 */
	private boolean validateForm() {
		boolean valid = true;
		// Retrieve Email
		String email = mEmailField.getText().toString().toLowerCase();
		if (TextUtils.isEmpty(email)) {
			mEmailField.setError(getString(R.string.error_field_required));
			valid = false;
		} else {
			// Email format validation
			boolean emailFormat = isEmailValid(email);
			if (emailFormat) {
				mEmailField.setError(null);
			} else {
				mEmailField.setError(getString(R.string.error_invalid_email_format));
				valid = false;
			}
		}
		// The password is checked only when its layout is visible, so reset mode and guest mode
		// skip it.
		if (findViewById(R.id.layout_password).getVisibility() == View.VISIBLE) {
			// Get Password
			String password = mPasswordField.getText().toString();
			if (TextUtils.isEmpty(password)) {
				mPasswordField.setError(getString(R.string.error_field_required));
				valid = false;
			} else {
				// Password length validation
				if (password.length() < PASSWORD_MIN_LENGTH) {
					mPasswordField.setError(getString(R.string.error_password_min_length));
					valid = false;
				} else {
					mPasswordField.setError(null);
				}
			}
			if (findViewById(R.id.layout_repeat_password).getVisibility() == View.VISIBLE) {
				// A mismatch is reported only when the password already meets the minimum length,
				// so a short password shows just the length error.
				if (!password.equals(mPasswordRepeatField.getText().toString()) && !(password.length() < PASSWORD_MIN_LENGTH)) {
					mPasswordRepeatField.setError(getString(R.string.error_password_confirmation));
					valid = false;
				}
			}
		}

		// The new email is checked only in change-email mode, the only mode that shows its layout.
		if (findViewById(R.id.layout_new_email).getVisibility() == View.VISIBLE) {
			String newEmail = mNewEmailField.getText().toString().toLowerCase();
			if (TextUtils.isEmpty(newEmail)) {
				mNewEmailField.setError(getString(R.string.error_field_required));
				valid = false;
			} else {
				// Email format validation
				boolean emailFormat = isEmailValid(newEmail);
				if (emailFormat) {
					mNewEmailField.setError(null);
				} else {
					mNewEmailField.setError(getString(R.string.error_invalid_email_format));
					valid = false;
				}
			}
		}
		return valid;
	}

	private boolean isEmailValid(String email) {
		// Uses Android's built-in email address pattern.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Picks the screen for the given user: login form for null, verification or approval pending,
	 * or onward to CAT.
	 */
	private void updateUI(FirebaseUser user) {
		hideProgressDialog();
		if (user != null) {
			// Check if email is verified
			if (user.isEmailVerified()) {
				// Verified but not approved, and not the guest account, leads to the pending
				// screen; approved users and the guest go on.
				if (!mSharedPreferences.getBoolean(getString(R.string.user_validated_cat), false)
						&& !user.getEmail().equals(getString(R.string.guest_login))) {
					userValidationPending(getString(R.string.cat_validation_pending), getString(R.string.sign_out_button_caption_back));
				} else {
					showProgressDialog(getString(R.string.connecting_cat));
					// Both listener roles are removed from the query before leaving, so later
					// approval changes no longer call updateUI.
					mQuery.removeEventListener((ChildEventListener) this);
					Log.wtf(TAG, "Remove ChildEventListener");
					mQuery.removeEventListener((ValueEventListener) this);
					// Non-guest users refresh their messaging token and log in to CAT with email
					// and UID; the guest skips CAT, stores its email as the user id and opens
					// CATActivity directly.
					if (!user.getEmail().equals(getString(R.string.guest_login))) {
						mDatabase.getReference("users").child(getFBKey(user)).child("tokenMessaging").setValue(FirebaseInstanceId.getInstance().getToken());
						loginCAT(user.getEmail(), user.getUid());
					} else {
						mSharedPreferences.edit().putString(getString(R.string.user_id), user.getEmail()).apply();
						launchCatActivity();
					}
					findViewById(R.id.layout_email).setVisibility(View.GONE);
					findViewById(R.id.layout_new_email).setVisibility(View.GONE);
					findViewById(R.id.layout_password).setVisibility(View.GONE);
					findViewById(R.id.layout_repeat_password).setVisibility(View.GONE);
					findViewById(R.id.swLoginGuest).setVisibility(View.GONE);
					findViewById(R.id.layout_actions).setVisibility(View.GONE);
					findViewById(R.id.register_is_pending).setVisibility(View.GONE);
					findViewById(R.id.sign_out_button).setVisibility(View.GONE);
				}
			} else {
				// Email is not verified
				user.sendEmailVerification();
				userValidationPending(getString(R.string.register_email_sent), getString(R.string.sign_out_button_caption_back));
			}
		} else {
			findViewById(R.id.layout_email).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_new_email).setVisibility(View.GONE);
			findViewById(R.id.layout_password).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_repeat_password).setVisibility(View.GONE);
			findViewById(R.id.layout_actions).setVisibility(View.VISIBLE);
			findViewById(R.id.swLoginGuest).setVisibility(View.VISIBLE);
			findViewById(R.id.register_is_pending).setVisibility(View.GONE);
			findViewById(R.id.sign_out_button).setVisibility(View.GONE);
		}
	}

	// CAT functions
	private void loginCAT(final String user, final String password) {
		// Get User ID and Send for Login
		CatAPI.getClient()
				.authenticateUser("_query", "cliente_usuario_pw_app", user, password, getString(R.string.cat_api_key))
				.enqueue(new Callback<CustomersId>() {
					@Override
					public void onResponse(Call<CustomersId> call, Response<CustomersId> response) {
						hideProgressDialog();
						if (response.isSuccessful()) {
							CustomersId userId = response.body();
							// A successful response with no customer list counts as a failed login
							// and is shown on the password field.
							if (userId.getCustomerIdList() == null) {
								mPasswordField.setError(getString(R.string.error_login_failed));
								mPasswordField.requestFocus();
							} else {
								// Save customer ID in SQLCipher
								CalibrationSQLCipherHelper dbHelper = new CalibrationSQLCipherHelper(getApplicationContext());

								// Save user ID
								mSharedPreferences.edit().putString(getString(R.string.user_id), user).apply();

								// Is this a multiple customer account?
								if ((userId.getCustomerIdList().size() > 1)) {
									mSharedPreferences.edit().putBoolean(getString(R.string.multi_company), true).apply();
								} else {
									mSharedPreferences.edit().putBoolean(getString(R.string.multi_company), false).apply();
								}

								ContentValues fields = new ContentValues();

								// Stops at the first customer without an ID
								for (int j = 0; j < userId.getCustomerIdList().size(); j++) {
									if (userId.getCustomerIdList().get(j).getId() != 0) {
										Cursor keys = getContentResolver().query(CalibrationProvider.CONTENT_URI_KEYS,
												null,
												"_id=?",
												new String[]{String.valueOf(j+1)},
												null);
										fields.put("velneo", userId.getCustomerIdList().get(j).getApiVelneo());
										fields.put("apache", userId.getCustomerIdList().get(j).getApiApache());
										fields.put("nfc", userId.getCustomerIdList().get(j).getApiNFC());
										fields.put("company_id", userId.getCustomerIdList().get(j).getId());
										fields.put("company_name", userId.getCustomerIdList().get(j).getCompany());
										fields.put("email", user);
										SQLiteDatabase db;
										try {
											// Update the row if it already exists, otherwise insert it
											db = dbHelper.getReadableDatabase(Utils.getHardwareData());
											// If the table already holds at least j+1 rows, row
											// j+1 is updated, otherwise a row is inserted; with
											// two customers and one existing row, j=0 updates _id
											// 1 and j=1 inserts.
											if (DatabaseUtils.queryNumEntries(db, "keys_table") >= (j + 1)) {
												getContentResolver().update(CalibrationProvider.CONTENT_URI_KEYS, fields,
														"_id='" + (j + 1) + "'", null);
											} else {
												getContentResolver().insert(CalibrationProvider.CONTENT_URI_KEYS, fields);
											}
										} catch (SQLException | NullPointerException e) {
                                            Crashlytics.logException(e);
                                        } finally {
											// The cursor from the query is closed whether or not
											// the write succeeded.
											if (keys != null && !keys.isClosed()) {
												keys.close();
											}
										}
									} else {
										break;
									}
								}
								// The helper is closed once after the loop, and CATActivity opens
								// even if some rows failed.
								dbHelper.close();

								launchCatActivity();
							}
						} else {
							// A non-successful HTTP response shows the connection error toast.
							Log.d(TAG, "Eror 404");
							Utils.showToast(LoginFirebaseActivity.this, getString(R.string.error_connection));
						}
					}

					@Override
					public void onFailure(Call<CustomersId> call, Throwable t) {
						// A network failure cancels the call and shows the same connection error.
						call.cancel();
						Utils.showToast(LoginFirebaseActivity.this, getString(R.string.error_connection));
					}
				});
	}

	private void launchCatActivity() {
		// Clears any activities above an existing CATActivity in the task and finishes this one,
		// so back does not return to the login screen.
		Intent in = new Intent(this, CATActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(in);
		finish();
	}

	// [START on_click]
	@Override
	public void onClick(View v) {	// Login activity
		int i = v.getId();
		// Signing out also returns the spinner to its first entry.
		if (i == R.id.sign_out_button) {
			signOut();
            mSpinner.setSelection(0, true);
        }
		if (i == R.id.login_action_button) {
		    // The selected spinner text sends the typed values to one method; only sign-in checks
		    // connectivity first and shows the settings prompt when offline.
		    if (mSpinner.getSelectedItem().toString().equals(getString(R.string.action_sign_in))) {
                if (Utils.isOnline(getBaseContext())) {
                    signIn(mEmailField.getText().toString().toLowerCase(), mPasswordField.getText().toString());
                } else {
                    dialog.show();
                }

            } else if (mSpinner.getSelectedItem().toString().equals(getString(R.string.action_register))) {
                createAccount(mEmailField.getText().toString().toLowerCase(), mPasswordField.getText().toString());
            } else if (mSpinner.getSelectedItem().toString().equals(getString(R.string.action_reset_password))) {
				resetPassword(mEmailField.getText().toString().toLowerCase());
            } else if (mSpinner.getSelectedItem().toString().equals(getString(R.string.action_change_email))) {
                changeEmail(mEmailField.getText().toString().toLowerCase(), mPasswordField.getText().toString(), mNewEmailField.getText().toString().toLowerCase());
            }
		}
	}
	// [END on_click]

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from settings a toast reports if the device is still offline; no retry is
        // made.
        if (requestCode == WIRELESS_SETTINGS) {
            if (!Utils.isOnline(this)) {
                Utils.showToast(this, getString(R.string.no_internet));
            }
        }
    }

	@Override
	public void onDataChange(DataSnapshot dataSnapshot) {
		// The cached approval is compared with each child's approvedCAT, at most one child here
		// since the query matches one key; a different value is stored and updateUI reruns, so
		// cached false against node true moves the user on. A missing value is skipped, and a
		// non-Boolean throws and is logged.
		boolean approvedCAT = mSharedPreferences.getBoolean(getString(R.string.user_validated_cat), false);
		if (dataSnapshot != null) {
			for (DataSnapshot ds : dataSnapshot.getChildren()) {
				try {
					if (ds.child("approvedCAT").getValue() == null) {
					} else {
						if (!(approvedCAT == (Boolean) ds.child("approvedCAT").getValue())) {
							mSharedPreferences.edit().putBoolean(getString(R.string.user_validated_cat), (Boolean) ds.child("approvedCAT").getValue()).apply();
							if (FirebaseAuth.getInstance().getCurrentUser() != null) {
								updateUI(FirebaseAuth.getInstance().getCurrentUser());
							}
						}
					}
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		}
	}

	@Override
	public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
		Log.d(TAG, "onChildAdded:" + dataSnapshot.getKey());
	}

	@Override
	public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
		Log.d(TAG, "onChildChanged:" + dataSnapshot.getKey());
		// Same approval check as onDataChange, for a single changed child.
		boolean approvedCAT = mSharedPreferences.getBoolean(getString(R.string.user_validated_cat), false);
		try {
			if (dataSnapshot.child("approvedCAT").getValue() == null) {
			} else {
				if (!(approvedCAT == (Boolean) dataSnapshot.child("approvedCAT").getValue())) {
					mSharedPreferences.edit().putBoolean(getString(R.string.user_validated_cat), (Boolean) dataSnapshot.child("approvedCAT").getValue()).apply();
					if (FirebaseAuth.getInstance().getCurrentUser() != null) {
						updateUI(FirebaseAuth.getInstance().getCurrentUser());
					}
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	@Override
	public void onChildRemoved(DataSnapshot dataSnapshot) {
		Log.d(TAG, "onChildRemoved:" + dataSnapshot.getKey());
	}

	@Override
	public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
		Log.d(TAG, "onChildMoved:" + dataSnapshot.getKey());
	}

	@Override
	public void onCancelled(DatabaseError databaseError) {
		// Read errors are logged and the database message is shown as a toast.
		Log.w(TAG, "Failed to read value.", databaseError.toException());
		Utils.showToast(this, databaseError.getMessage());
	}

}
