/*
 * Bridges engine requests (login, session check, link sharing, game invites, friend lists, feed
 * posts) to the Facebook SDK and reports each outcome through NDKPlatform.SendToEngineSocialtoLua
 * as a signal code, a result and a message. All state is static. initFacebookSDK must run first:
 * it creates the shared CallbackManager and registers the login callback, and most request methods
 * return silently until then. When no access token exists, haveLoginToken records the pending
 * command and its parameter and starts a login. The login callback then replays that command on
 * success, or reports a failure for it on cancel or error, and clears the record. The hosting
 * activity must forward onActivityResult so that login and dialog results reach the callback
 * manager.
 */
package com.tortara.sw;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookSDK  {

    /**
     * Set true only at the end of initFacebookSDK. It makes repeat initialisation a no-op and
     * gates most request methods.
     */
    private static boolean mSDKInited = false;
    /**
     * Created once in initFacebookSDK and shared by the login callback and every dialog callback.
     * onActivityResult dereferences it, so calling that before initialisation throws
     * NullPointerException.
     */
    private static CallbackManager callbackManager;

    /**
     * Names the request that is waiting on a login to finish. EM_COMMAND_NULL means nothing is
     * pending.
     */
    private enum CommandType
    {
        EM_COMMAND_NULL             ,
        EM_COMMAND_CHECK            ,
        EM_COMMAND_LOGIN            ,
        EM_COMMAND_GAMEINVITE       ,
        EM_COMMAND_SHARELINK        ,
        EM_COMMAND_GETFRIENDS       ,
        EM_COMMAND_PUBLISH_NODIALOG ,
    }

    /**
     * Pending command and its raw parameter string, written by haveLoginToken (or by the
     * publish-permission path) and reset to NULL/null by the login callback. For friend lists the
     * parameter is the signal code as decimal text.
     */
    private static CommandType mLastCommand      = CommandType.EM_COMMAND_NULL;
    private static String mLastCommandParam  = null;
    /**
     * Signal code of the most recent request, set before its token check and never reset. The
     * callback uses it to replay a share link and to label share-link cancel or error reports; 0
     * falls back to Social_SIGN_GET_FACEBOOK_LINK.
     */
    private static int mLastNDKCommandType = 0;

    private final static String TAG = "FaceBookSDK";
    /**
     * Applied to the SDK in initFacebookSDK before the login callback is registered and any
     * request is made.
     */
    private final static String GRAPHAPI_VERSION = "v3.2";
    /**
     * Read permissions asked for by every login that haveLoginToken starts.
     */
    private final static List<String> READ_PERMISSIONS = Arrays.asList("email", "public_profile","user_friends");


    /**
     * Holds no state of its own; every instance drives the same static fields.
     */
    public FaceBookSDK()
    {

    }

    /**
     * Hands login, share and game-request results back to the SDK, which then calls the callbacks
     * registered on callbackManager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The static activity from MainActivity hosts the login and the dialogs, and its application
     * context shows the toasts.
     */
    private static MainActivity getActivity()
    {
        return MainActivity.dipanMainAct;
    }

    /**
     * Safe to call repeatedly: after the first successful run it returns at once, so the login
     * callback is registered only once.
     */
    public void initFacebookSDK()
    {
        if(mSDKInited == true)
        {
            return;
        }

        FacebookSdk.setGraphApiVersion(GRAPHAPI_VERSION);

        NDKPlatform.NDKPlatformLogs("facebook sdkInitialize");

        callbackManager = CallbackManager.Factory.create();

        NDKPlatform.NDKPlatformLogs("facebook callbackManager callbackManager");

        // Registered on the LoginManager singleton, so it receives the outcome of every login,
        // whether started by haveLoginToken or by the publish-permission request.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        Log.i(TAG, "FacebookCallback:onSuccess");

                        // Cleared before the replay, so that a login the replay starts keeps the
                        // request it records.
                        CommandType command = mLastCommand;
                        String commandParam = mLastCommandParam;
                        mLastCommand = CommandType.EM_COMMAND_NULL;
                        mLastCommandParam = null;

                        switch (command)
                        {
                            // A session check that needed a login answers success once the login
                            // has succeeded.
                            case EM_COMMAND_CHECK:
                                NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_CheckSession_FACEBOOK, NDKPlatform.Social_Result_Succ, "loggedin", 1);
                                break;
                            case EM_COMMAND_LOGIN:
                                // This replays the login now that a token exists. Because
                                // loginFacebookSDK skips its logout while mLastCommand is
                                // EM_COMMAND_LOGIN, it is set again for the replay, which keeps
                                // the new token and runs the /me query.
                                mLastCommand = command;
                                loginFacebookSDK();
                                mLastCommand = CommandType.EM_COMMAND_NULL;
                                break;
                            // The share's signal code is not part of the pending record, so the
                            // replay reuses the value left in mLastNDKCommandType.
                            case EM_COMMAND_SHARELINK:
                                requestShareLink(commandParam, mLastNDKCommandType);
                                break;
                            case EM_COMMAND_GAMEINVITE:
                                requestGameInvite(commandParam);
                                break;
                            case EM_COMMAND_GETFRIENDS:
                                // The parameter is the friend-list signal code stored as decimal
                                // text, for example the text of Social_SIGN_GET_INVITE_LIST, so
                                // the replay asks for the same list.
                                requestFriends(Integer.valueOf(commandParam));
                                break;
                            case EM_COMMAND_PUBLISH_NODIALOG:
                                // Without publish_actions yet, this starts the publish-permission
                                // login, whose answer replays it once more.
                                requestPublishNoDialog(commandParam);
                                break;
                            case EM_COMMAND_NULL:
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onCancel() {

                        Log.i(TAG, "FacebookCallback:onCancel");

                        // Reports a cancel to the engine under the signal code of the pending
                        // command; a friends request uses the code parsed back from its stored
                        // parameter.
                        switch (mLastCommand)
                        {
                            case EM_COMMAND_CHECK:
                                NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_CheckSession_FACEBOOK, NDKPlatform.Social_Result_Failed, "Cancel", 1);
                                break;
                            case EM_COMMAND_LOGIN:
                                NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_BIND_FACEBOOK, NDKPlatform.Social_Result_Failed, "Cancel", 1);
                                break;
                            case EM_COMMAND_SHARELINK:
                                // A share-link request recorded with code 0 is reported under the
                                // generic link code instead.
                                if (mLastNDKCommandType == 0) {
                                    NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_FACEBOOK_LINK, NDKPlatform.Social_Result_Failed, "Cancel", 0);
                                } else {
                                    NDKPlatform.SendToEngineSocialtoLua(mLastNDKCommandType, NDKPlatform.Social_Result_Failed, "Cancel", 0);
                                }
                                break;
                            case EM_COMMAND_GAMEINVITE:
                                NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_request_FACEBOOK, NDKPlatform.Social_Result_Failed, "Cancel", 0);
                                break;
                            case EM_COMMAND_GETFRIENDS:
                                NDKPlatform.SendToEngineSocialtoLua(Integer.valueOf(mLastCommandParam), NDKPlatform.Social_Result_Failed, "Cancel", 0);
                                break;
                            case EM_COMMAND_PUBLISH_NODIALOG:
                                NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_publish_FACEBOOK_NoDialog, NDKPlatform.Social_Result_Failed, "Cancel", 0);
                            case EM_COMMAND_NULL:
                            default:
                                break;
                        }

                        // Cleared after reporting so that a later successful login does not replay
                        // the cancelled request.
                        mLastCommand = CommandType.EM_COMMAND_NULL;
                        mLastCommandParam = null;
                    }

                    @Override
                    public void onError(FacebookException exception) {

                        // Same mapping as onCancel, but each message carries the SDK exception's
                        // text.
                        Log.i(TAG, "FacebookCallback:onError:"+exception.getMessage());

                        switch (mLastCommand)
                        {
                            case EM_COMMAND_CHECK:
                                NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_CheckSession_FACEBOOK, NDKPlatform.Social_Result_Failed, "facebook Error : " + exception.getMessage(), 1);
                                break;
                            case EM_COMMAND_LOGIN:
                                NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_BIND_FACEBOOK, NDKPlatform.Social_Result_Failed, "facebook Error : " + exception.getMessage(),1);
                                break;
                            case EM_COMMAND_SHARELINK:
                                if (mLastNDKCommandType == 0) {
                                    NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_FACEBOOK_LINK, NDKPlatform.Social_Result_Failed, "facebook Error : " + exception.getMessage(), 0);
                                } else {
                                    NDKPlatform.SendToEngineSocialtoLua(mLastNDKCommandType, NDKPlatform.Social_Result_Failed, "facebook Error : " + exception.getMessage(), 0);
                                }
                                break;
                            case EM_COMMAND_GAMEINVITE:
                                NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_request_FACEBOOK, NDKPlatform.Social_Result_Failed, "facebook Error : " + exception.getMessage(), 0);
                                break;
                            case EM_COMMAND_GETFRIENDS:
                                NDKPlatform.SendToEngineSocialtoLua(Integer.valueOf(mLastCommandParam), NDKPlatform.Social_Result_Failed, "facebook Error : " + exception.getMessage(), 0);
                                break;
                            case EM_COMMAND_PUBLISH_NODIALOG:
                                NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_publish_FACEBOOK_NoDialog, NDKPlatform.Social_Result_Failed, "facebook Error : " + exception.getMessage(), 0);
                            case EM_COMMAND_NULL:
                            default:
                                break;
                        }

                        // Cleared for the same reason as after a cancel: the failed request must
                        // not be replayed later.
                        mLastCommand = CommandType.EM_COMMAND_NULL;
                        mLastCommandParam = null;
                    }
                });

        // Set only after the callback is in place, so a failure above leaves initialisation to be
        // retried.
        mSDKInited = true;
    }

    /**
     * With a token this answers success immediately. Without one it starts a login and the login
     * callback sends the answer. Unlike the other requests, it does not check mSDKInited.
     */
    public static void checkFacebookInit()
    {
        if(!haveLoginToken(CommandType.EM_COMMAND_CHECK, null))
        {
            return;
        }else{
            NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_CheckSession_FACEBOOK, NDKPlatform.Social_Result_Succ, "loggedin", 1);
        }
    }

    /**
     * Returns true when a current access token exists. Otherwise it records the command and
     * parameter for replay, starts a read-permission login and returns false, so the caller stops
     * and the login callback resumes the request. If starting the login throws, the error is only
     * logged, the record stays set and false is still returned.
     */
    private static boolean haveLoginToken(CommandType commandType, String commandParam)
    {
        if(AccessToken.getCurrentAccessToken() == null)
        {
            mLastCommand = commandType;
            mLastCommandParam = commandParam;
            try
            {
                // Tries the native Facebook app first and falls back to the web login when the app
                // is unavailable.
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), READ_PERMISSIONS);
            }
            catch(RuntimeException e)
            {
                Log.d(TAG, "FacebookSDK Login Excepetion : " + e.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Logs out first so the user gets a fresh login, except in the login callback's replay, which
     * keeps the token just received. The first call therefore only starts a login; the /me query
     * runs when the login callback replays it.
     */
    public static void loginFacebookSDK()
    {
        if(!mSDKInited)
        {
            return;
        }

        if(mLastCommand != CommandType.EM_COMMAND_LOGIN)
            logoutFacebookSDK();

        // Set before the token check so that every later report for this request carries the bind
        // code.
        mLastNDKCommandType = NDKPlatform.Social_SIGN_BIND_FACEBOOK;
        if(!haveLoginToken(CommandType.EM_COMMAND_LOGIN , null))
        {
            return;
        }

        // Queries /me with the current token; the asynchronous callback sends either the Graph
        // error message or the user data under the bind code.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.e("facebook", "fblogin");
                        FacebookRequestError errors = response.getError();
                        if (errors != null) {

                            String errorMessage = response.getError().getErrorMessage();

                            Log.d("Facebook", "Login Error : " + errorMessage);
                            NDKPlatform.NDKPlatformLogs("Facebook Login Error : "+errorMessage);

                            NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_BIND_FACEBOOK, NDKPlatform.Social_Result_Failed, errorMessage, 1);

                        } else {
                            String fb_uid = null;
                            String fb_name = null;
                            String fb_email = null;
                            try {
                                fb_uid = object.getString("id");
                                fb_email = object.has("email") ? object.getString("email") : "0";
                                fb_name = object.getString("name");
                            } catch (JSONException e) {
                                NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_BIND_FACEBOOK, NDKPlatform.Social_Result_Failed, "JSON error", 1);
                                Log.i("JSON error ", e.getMessage());
                            }
                            // Joined with "|" in the order id, email, name; a missing email
                            // becomes "0". For example, id 42 and name Ann without an email give
                            // "42|0|Ann".
                            String loginResultData = fb_uid + "|" + fb_email + "|" + fb_name;
                            Log.d("Facebook", "Login Data Back : "+loginResultData);
                            NDKPlatform.NDKPlatformLogs("Facebook Login Data Back To Lua : "+loginResultData);
                            NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_BIND_FACEBOOK, NDKPlatform.Social_Result_Succ, loginResultData, 1);
                        }
                    }
                });
        // Limits the /me response to these three fields. The parameters must be set before
        // executeAsync sends the request.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Does nothing before initialisation or when no token exists; otherwise the SDK clears the
     * current token.
     */
    public static void logoutFacebookSDK()
    {
        if(!mSDKInited)
        {
            return;
        }

        if(AccessToken.getCurrentAccessToken() == null)
        {
            return;
        }

        LoginManager.getInstance().logOut();
    }


    /**
     * Expects "uids|message|actionType|objectId", with the uids separated by commas. The SDK check
     * comes after the log line, so an uninitialised call still logs.
     */
    public static void requestGameInvite(String commandParam)
    {
        NDKPlatform.NDKPlatformLogs("requestGameInvite");

        if(!mSDKInited)
        {
            return;
        }
        // split takes a regex, so the pipe is escaped. Trailing empty fields are dropped, so
        // "1,2|hi|send|" yields three elements and is rejected with "param error".
        String[] params = commandParam.split("\\|");
        if(params == null || params.length < 4)
        {
            NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_request_FACEBOOK, NDKPlatform.Social_Result_Failed, "param error", 1);
            return;
        }

        mLastNDKCommandType = NDKPlatform.Social_SIGN_GET_request_FACEBOOK;
        if(!haveLoginToken(CommandType.EM_COMMAND_GAMEINVITE, commandParam))
        {
            return;
        }

        String fbuids = params[0];
        String message = params[1];
        String actionType = params[2];
        String invitedata = params[3];
        // Defaults to SEND; only the exact strings "askfor" and "turn" select ASKFOR and TURN, and
        // any other value stays SEND.
        GameRequestContent.ActionType action = GameRequestContent.ActionType.SEND;
        if (actionType.equals("askfor"))
        {
            action = GameRequestContent.ActionType.ASKFOR;
        }else if (actionType.equals("turn"))
        {
            action = GameRequestContent.ActionType.TURN;
        }
        // "11,22" becomes the recipient list ["11", "22"].
        String[] to = fbuids.split(",");

        try
        {
            // The dialog's callback is registered on the shared manager, so its result arrives
            // through onActivityResult. Each outcome sends one engine message and shows a toast.
            final GameRequestDialog requestdialog = new GameRequestDialog(getActivity());
            requestdialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    Log.i(TAG,"requestDialog:onSuccess");

                    NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_request_FACEBOOK, NDKPlatform.Social_Result_Succ, "succ", 1);
                    Toast.makeText(getActivity().getApplicationContext(), "send requests success", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                    Log.i(TAG,"requestDialog:onCancel");

                    NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_request_FACEBOOK, NDKPlatform.Social_Result_Failed, "Cancel", 1);
                    Toast.makeText(getActivity().getApplicationContext(), "send requests cancel", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(FacebookException e) {
                    Log.i(TAG,e.getMessage());

                    NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_request_FACEBOOK, NDKPlatform.Social_Result_Failed, "failed", 1);
                    Toast.makeText(getActivity().getApplicationContext(), "send requests failed", Toast.LENGTH_SHORT).show();
                }

            });
            GameRequestContent requestContent = new GameRequestContent.Builder()
                    .setMessage(message)
                    .setRecipients(Arrays.asList(to))
                    .setActionType(action)
                    .setObjectId(invitedata)
                    .build();
            requestdialog.show(requestContent);
        } catch (RuntimeException e) {
            Log.i(TAG,e.getMessage());

            NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_request_FACEBOOK, NDKPlatform.Social_Result_Failed, "exception : " + e.getMessage(), 1);
            Toast.makeText(getActivity().getApplicationContext(), "send requests exception : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the list of friends returned by the SDK's my-friends request, under
     * Social_SIGN_GET_FRIEND_LIST.
     */
    public static void requestPlayedFriends()
    {
        requestFriends(NDKPlatform.Social_SIGN_GET_FRIEND_LIST);
    }

    /**
     * Asks for the invitable-friends list, which requestFriends sends to /me/invitable_friends.
     */
    public static void requestInvitableFriends()
    {
        requestFriends(NDKPlatform.Social_SIGN_GET_INVITE_LIST);
    }

    /**
     * Shared completion step for both friend requests. A Graph error is sent as "code : message",
     * and a null array with no error is sent as "no data", both under cbtype.
     */
    private static void handleFriendsResult(int cbtype, JSONArray requests, GraphResponse result)
    {
        if (result.getError() != null || requests == null)
        {
            FacebookRequestError error = result.getError();
            String errorMessage = error != null
                    ? error.getErrorCode() + " : "+ error.getErrorMessage()
                    : "no data";
            NDKPlatform.SendToEngineSocialtoLua(cbtype, NDKPlatform.Social_Result_Failed, errorMessage, 1);
        }
        else
        {
            try{
                String loginResultData = "";
                // Builds "id|name" entries separated by commas. For example, two friends 1/Ann and
                // 2/Bo give "1|Ann,2|Bo", and an empty array sends success with an empty string.
                for(int i = 0; i<requests.length(); i++){
                    JSONObject obj = (JSONObject)requests.get(i);
                    String userId =  obj.getString("id");
                    String name = obj.getString("name");
                    if(i > 0)
                    {
                        loginResultData += ",";
                    }
                    loginResultData += userId;
                    loginResultData += "|";
                    loginResultData += name;
                }
                Log.d(TAG, "request friends : " + loginResultData);
                NDKPlatform.SendToEngineSocialtoLua(cbtype, NDKPlatform.Social_Result_Succ, loginResultData, 1);
                return;
            }catch(JSONException e){
                NDKPlatform.SendToEngineSocialtoLua(cbtype, NDKPlatform.Social_Result_Failed, "JSON error", 1);
                Log.i("JSON error ", e.getMessage());
                return;
            }
        }
    }

    /**
     * The signal code passed in is both the Graph request selector and the code used in every
     * report, and it is stored as text so that a login replay can rebuild it.
     */
    private static void requestFriends(final int nSocialtype)
    {
        if (!mSDKInited) {
            return;
        }

        mLastNDKCommandType = nSocialtype;
        if(!haveLoginToken(CommandType.EM_COMMAND_GETFRIENDS , Integer.toString(nSocialtype)))
        {
            return;
        }

        // 102 asks for invitable friends, anything else for friends who play
        if (nSocialtype != NDKPlatform.Social_SIGN_GET_INVITE_LIST)
        {

            // newMyFriendsRequest hands its callback the array of friends directly.
            GraphRequest graphreq = GraphRequest
                    .newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(JSONArray objects, GraphResponse response) {

                            handleFriendsResult(nSocialtype, objects, response);
                        }
                    });
            graphreq.executeAsync();
        }else{
            // The raw path returns an object whose "data" field holds the array; a missing body or
            // field becomes null, which handleFriendsResult reports as "no data" unless the
            // response also carries an error.
            GraphRequest graphreq = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/invitable_friends", null, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            JSONObject rawresult = response.getJSONObject();
                            JSONArray requests = rawresult != null ? rawresult.optJSONArray("data") : null;
                            handleFriendsResult(nSocialtype, requests, response);
                        }
                    }
            );

            graphreq.executeAsync();
        }
    }




    /**
     * Expects "message|link|photo", where "0" marks an unused link or photo.
     */
    public static void requestPublishNoDialog(String commandParam)
    {
        if(!mSDKInited)
        {
            return;
        }

        String[] params = commandParam.split("\\|");
        if(params == null || params.length < 3)
        {
            NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_publish_FACEBOOK_NoDialog, NDKPlatform.Social_Result_Failed, "param error", 1);
            return;
        }

        mLastNDKCommandType = NDKPlatform.Social_SIGN_GET_publish_FACEBOOK_NoDialog;
        if(!haveLoginToken(CommandType.EM_COMMAND_PUBLISH_NODIALOG, commandParam))
        {
            return;
        }

        String message = params[0];
        String link = params[1];
        String photopath = params[2];

        // 检查权限
        boolean isSkipAuth = AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions");
        // Permissions granted by the read login do not include publish_actions, so the first post
        // after such a login goes through this second login.
        if(!isSkipAuth) {
          // Recorded as haveLoginToken does, so the login callback posts after the grant and
          // answers 108 on a cancel or an error.
          mLastCommand = CommandType.EM_COMMAND_PUBLISH_NODIALOG;
          mLastCommandParam = commandParam;
          LoginManager.getInstance().logInWithPublishPermissions(getActivity(), Arrays.asList("publish_actions"));
          return;
        }

        // The message is always sent. The picture and link are added only when they are neither
        // "0" nor empty.
        Bundle feedParams = new Bundle();
        feedParams.putString("message", message);
        //如果有图片添加上
        if(!photopath.equals("0") && !photopath.equals("")){
            feedParams.putString("picture", photopath);
        }
        //添加链接
        if(!link.equals("0") && !link.equals("")){
            feedParams.putString("link", link);
        }

        // Posts to me/feed asynchronously. The callback sends success or the Graph error message
        // under the no-dialog publish code and shows a matching toast.
        GraphRequest graphreq = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me/feed",
                feedParams,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        Log.e("facebook", "fb_publish");

                        if (response.getError() == null) {
                          NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_publish_FACEBOOK_NoDialog, NDKPlatform.Social_Result_Succ,"succ",1);
                          Toast.makeText(getActivity().getApplicationContext(),"send share success" , Toast.LENGTH_SHORT).show();
                        } else {
                          NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_GET_publish_FACEBOOK_NoDialog, NDKPlatform.Social_Result_Failed,response.getError().getErrorMessage(),1);
                          Toast.makeText(getActivity().getApplicationContext(),"send share failed" , Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        graphreq.executeAsync();
    }


    /**
     * Needs at least three "|"-separated fields, but only the third is used, as the URL of the
     * shared link. Every report from this method carries nNDKCommand.
     */
    public static void requestShareLink(String commandParam,int nNDKCommand)
    {
        if(!mSDKInited)
        {
            return;
        }
        String[] params = commandParam.split("\\|");
        if(params == null || params.length < 3)
        {
            NDKPlatform.SendToEngineSocialtoLua(nNDKCommand, NDKPlatform.Social_Result_Failed, "param error", 0);
            return;
        }
        // Stored so that a replay after login and any login cancel or error are reported under
        // this request's own code.
        mLastNDKCommandType = nNDKCommand;
        if(!haveLoginToken(CommandType.EM_COMMAND_SHARELINK, commandParam))
        {
            return;
        }

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(params[2]))
                .build();
        // The dialog's callback is registered on the shared manager, so its outcome arrives
        // through onActivityResult.
        final ShareDialog shareDialog = new ShareDialog(getActivity());
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Log.d(TAG,"requestShareLink:onSuccess");
                        NDKPlatform.SendToEngineSocialtoLua(nNDKCommand, NDKPlatform.Social_Result_Succ,"succ",0);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG,"requestShareLink:onCancel");
                        NDKPlatform.SendToEngineSocialtoLua(nNDKCommand, NDKPlatform.Social_Result_Failed,"cancle",0);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d(TAG,"requestShareLink:onError"+ error.getMessage());
                        NDKPlatform.SendToEngineSocialtoLua(nNDKCommand, NDKPlatform.Social_Result_Failed,"error : " + error.getMessage() ,0);
                    }
                });
        // When the dialog cannot show this content, a failure is sent instead, so the engine still
        // gets an answer.
        if (shareDialog.canShow(content)) {
            shareDialog.show(content);
        }
        else
        {
            NDKPlatform.SendToEngineSocialtoLua(nNDKCommand, NDKPlatform.Social_Result_Failed, "cannot show share link content", 0);
        }
    }

    /**
     * Empty: the static callback manager, the login registration and the initialised flag stay as
     * they are.
     */
    public static void destroyFacebookSDK()
    {

    }


}
