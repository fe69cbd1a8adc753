/*
 * Drives Google sign-in for the game and reports each outcome to the engine through
 * NDKPlatform.SendToEngineSocialtoLua. The static Login, Logout and GetAccount forward to the
 * shared instance MainActivity.sGuserSignIn. Connect builds the sign-in client once and opens the
 * sign-in screen. The host activity must pass its results into onActivityResult, which stores the
 * chosen account and sets the static init flag. QueryAccount reads that shared state, and
 * Disconnect clears it before signing out.
 */
package com.tortara.sw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GUserSDKSignIn 
{
	private static final String TAG = "GUserSDKSignIn";
	/**
	 * Request codes passed to startActivityForResult. onActivityResult matches on them and returns
	 * 0 for any code it does not recognise.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 19850;
	private static final int REQUEST_ACHIEVEMENTS = 19851;
	private static final int REQUEST_LEADERBOARD = 19852;
	private static final int RC_SIGN_IN = 19853;
	/**
	 * Holds 1 once a sign-in result has been accepted in onActivityResult and 0 after Disconnect.
	 * It is static, so it is shared across instances, while the account field belongs to each
	 * instance.
	 */
	private static int m_nGoogleGameInit = 0;

	private GoogleSignInClient mGoogleSignInClient = null;
	/**
	 * Account from the last successful sign-in. It is null until then and again after Disconnect.
	 */
	private GoogleSignInAccount mChoosedAccount=null;
	/**
	 * These static entry points all act on MainActivity.sGuserSignIn, so that field must be set
	 * before any of them is called.
	 */
	public static void Login()
	{
		MainActivity.sGuserSignIn.Connect();
	}

	public static void Logout()
	{
		MainActivity.sGuserSignIn.Disconnect();
		
		
	}

	public static void GetAccount()
	{
		MainActivity.sGuserSignIn.QueryAccount();
	}

	
	/**
	 * True only when an account is held and it has been granted Games.SCOPE_GAMES_LITE. Any
	 * exception thrown by the permission check counts as not ready.
	 */
	private boolean isReady()
	{
		try
		{		
			if(mChoosedAccount==null)
			{
				return false;
			}
			if(!GoogleSignIn.hasPermissions(mChoosedAccount,Games.SCOPE_GAMES_LITE))
			{
				return false;
			}	
		}
		catch (Exception ex) 
		{
			return false;
		}
		
		return true;
	}
	
	public void QueryAccount()
	{
		{
			Log.d(TAG, "QueryAccount to google+");
		}
		
		// Needs both the init flag and the account. If either is missing, the query is reported as
		// failed with an empty payload.
		if (1 == m_nGoogleGameInit && mChoosedAccount != null)
		{
			//login succ
			{
				Log.i(TAG, "google+: personName="+mChoosedAccount.getDisplayName());
				Log.i(TAG, "google+: email="+mChoosedAccount.getEmail());
				Log.i(TAG, "google+: personID="+mChoosedAccount.getId());
			}
			// The payload joins id, email and display name with '|'. A null email or name appears
			// as the text "null" through string concatenation.
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_QueryACCOUNT_GOOGLE, NDKPlatform.Social_Result_Succ,
					mChoosedAccount.getId()+"|"+mChoosedAccount.getEmail()+"|"+mChoosedAccount.getDisplayName(),
					1);
			
			return;
		}
		
		//not login
		NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_QueryACCOUNT_GOOGLE, NDKPlatform.Social_Result_Failed, "",1);
		return;		
	}
	
	public void Connect()
	{
		{
			Log.d(TAG, "Connect to google+");
		}
		// Sign-in is tried only when Play services report SUCCESS. Otherwise the engine gets an
		// init failure with the text "no Google Services".
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.dipanMainAct)==ConnectionResult.SUCCESS)
		{
			// The client is built once, with default sign-in plus email, and reused later. Every
			// Connect still opens the sign-in screen.
			if (mGoogleSignInClient == null)
			{
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						.build();				
				mGoogleSignInClient = GoogleSignIn.getClient(MainActivity.dipanMainAct, gso);
				{
					Log.d(TAG, "Connect to google+ : get signin client");
				}
			}
			Intent signInIntent = mGoogleSignInClient.getSignInIntent();
			// The result comes back later in onActivityResult under RC_SIGN_IN.
			MainActivity.dipanMainAct.startActivityForResult(signInIntent, RC_SIGN_IN);		
		}
		else
		{
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_INIT_GOOGLE, NDKPlatform.Social_Result_Failed, "no Google Services", 1);
		}		
	}
	
	public int onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if (requestCode == REQUEST_RESOLVE_ERROR)
		{
			try
			{
				Log.i("google+:", "onActivityResult=" + resultCode);
				// Any code other than RESULT_CANCELED and RESULT_OK shows the Play Services error
				// dialog.
				if (resultCode == Activity.RESULT_CANCELED)
				{
					Toast.makeText(MainActivity.dipanMainAct, "cancel Connection google+!", Toast.LENGTH_LONG).show();
				}
				else if (resultCode != Activity.RESULT_OK)
				{
					Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(MainActivity.dipanMainAct,resultCode, requestCode);
					errorDialog.show();
				}
				// Returning 1 tells the caller this request code was handled. A RuntimeException
				// skips this return and falls through to 0.
				return 1;
			}
			catch (RuntimeException ex)
			{
				{
					Log.d(TAG, "Cancel Connection Google+!Exception : " + ex.getMessage());
				}
			}
		}
		else if(requestCode==RC_SIGN_IN)
		{
			try
			{
				Task<GoogleSignInAccount> task =GoogleSignIn.getSignedInAccountFromIntent(data);
				// Only a task that has already completed is read. An incomplete one is reported as
				// a failure rather than waited on.
				if(task.isComplete())
				{
					// getResult throws ApiException when sign-in failed. Control then goes to the
					// catch below and nothing is stored.
					GoogleSignInAccount account=task.getResult(ApiException.class);
					//login to google succ
					m_nGoogleGameInit=1;
					mChoosedAccount = account;
					{
						Log.d("google+", "Login success : mID : " +account.getId() + ",mFullName : " + account.getDisplayName() + ",mEmail : " + account.getEmail());
					}
					NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_INIT_GOOGLE, NDKPlatform.Social_Result_Succ, "succ", 1);				
				}
				else
				{
					//task fail
					NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_INIT_GOOGLE, NDKPlatform.Social_Result_Failed, "login to google failed", 1);
				}
			}
			catch (RuntimeException e)
			{
				NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_INIT_GOOGLE, NDKPlatform.Social_Result_Failed, "login to google failed : RuntimeException", 1);
				{
					Log.d(TAG, "login to google failed Exception : " + e.getMessage());
				}
			}
			catch (ApiException e)
			{
				NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_INIT_GOOGLE, NDKPlatform.Social_Result_Failed, "login to google failed : ApiException", 1);
				{
					Log.d(TAG, "login to google failed Exception : " + e.getMessage());
				}
			}
		}

		return 0;

	}
	
	public void Disconnect()
	{
		try
		{
			{
				Log.d(TAG, "google+ disconnect begin...");
				
			}
						
			// If there is no client because Connect never ran, nothing is cleared or reported.
			if (mGoogleSignInClient != null)
			{				
				// State is cleared at once, before signOut finishes, so QueryAccount fails from
				// here on. The logout report is sent only from the completion listener, which is
				// scoped to the main activity.
				mChoosedAccount=null;
				m_nGoogleGameInit=0;
				 mGoogleSignInClient.signOut().addOnCompleteListener(MainActivity.dipanMainAct,
						new OnCompleteListener<Void>() {
							@Override
							public void onComplete(Task<Void> task) {
								Log.d(TAG, "google+ signout successful!");
								NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_LOGOUT_GOOGLE, NDKPlatform.Social_Result_Succ, "succ", 1);
							}
						});			
			}
		
		}
		catch (IllegalStateException ex)
		{	
			Log.i(TAG, "Disconnect With Exception : " + ex.getMessage());
		}
	}
	
}
