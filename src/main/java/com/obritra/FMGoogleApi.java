package com.obritra;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppState;
import com.google.android.gms.appstate.AppStateBuffer;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.plus.Plus;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FMGoogleApi implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, RoomUpdateListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener, OnInvitationReceivedListener
{

  /** Max number of cloud save slots.
    * Gets set based on getMaxNumKeys()
    * (this value is just for initializing) */
  public int MAX_KEYS = 4;
  /** Number of cloud save results that are still pending to complete */
  public int uploadResultsPending = 0;
  /** The type of error, if there was an error during upload. -1 if no errors */
  public int uploadErrorType = -1;
  /** Number of bytes that have been uploaded */
  public int numBytesUploaded = 0;
  /** Total number of bytes being uploaded. Once number of bytes uploaded equals this, upload is done */
  public int numBytesToUpload = 0;
  
  
  // info about the current user
  private Player currentPlayer = null;
  private String currentPlayerId = null;
  
  // info about the current match
  private String currentRoomId = null;
  private int currentRoomMinPlayers = 2;    // the minimum number of players in the match.
  private ArrayList<String> currentParticipantIds = null;
  private HashMap<String, Player> currentPlayers = null;
  private boolean leavingRoom = false;                  // currently leaving a room
  private long leavingRoomTime = 0;                     // when started leaving the room
  private boolean currentRoomConnected = false;         // the room has fully connected. False when in the middle of connecting
  private boolean pendingRoomCreation = false;          // a room is waiting to be created or joined.
  private boolean tryToCreateRoomOnLeave = false;       // if want to leave this room and try to create a new one (happens if call automatch while leaving a room)
  private String[] recreatePlayersToInvite = null;      // info about the match to create. Only used if tryToCreateRoomOnLeave = true
  private int recreateMinPlayers = 0;                   // ^
  private int recreateMaxPlayers = 0;                   // ^
  private int recreateGroupId = 0;                      // ^
  private boolean tryToCreateInvitationRoomOnLeave = false;     // if want to leave this room and try to join an invitation match (happens if call joinInvitationMatch when already in a room)
  private String recreateInvitationId = "";                     // ^
  
  // variables to keep track of the busy state of async google api commands
  public boolean downloadBusy = false;
  
  
  // other google helpers
  public boolean connected = false;
  public boolean shouldBeLoggedIn;
  public GoogleApiClient googleApiClient;
  
  /**
   * This starts true because the builder already registered this object for connection callbacks.
   */
  private boolean registeredCallbacks = true;
  
  public static final String TAG = "googleapi";
  
  @TargetApi(16)
  FMGoogleApi()
  {
    googleApiClient = new GoogleApiClient.Builder(OriginNativeActivity.nativeActivity)
      .addApi(AppStateManager.API).addApi(Games.API).addApi(Plus.API)
        .addScope(AppStateManager.SCOPE_APP_STATE)
          .addScope(Games.SCOPE_GAMES)
          .addScope(Plus.SCOPE_PLUS_LOGIN)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .build();
  }
  
  public void registerCallbacks()
  {
    if(!registeredCallbacks)
    {
      registeredCallbacks = true;
      googleApiClient.registerConnectionCallbacks(this);
    }
  }
  
  public void unregisterCallbacks()
  {
    if(registeredCallbacks)
    {
      registeredCallbacks = false;
      googleApiClient.unregisterConnectionCallbacks(this);
    }
  }
  
  public String getCurrentPlayerName()
  {
    return currentPlayer == null ? "" : currentPlayer.getDisplayName();
  }
  
  public String getCurrentPlayerId()
  {
    return currentPlayerId == null ? "" : currentPlayerId;
  }
  
  public void logIn()
  {
    Log.d(TAG, "logging in");
    // shouldBeLoggedIn records what was asked for, not whether the connection succeeded.
    shouldBeLoggedIn = true;
    googleApiClient.connect();
  }
  
  public void logOut()
  {
    Log.d(TAG, "logging out");
    shouldBeLoggedIn = false;
    Games.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
      public void onResult(Status status)
      {
        
      }
    });
  }
  
  public void showAchievements()
  {
    if(connected && googleApiClient.isConnected())
    {
      Log.d(TAG, "showing achievements");
      Intent achIntent = Games.Achievements.getAchievementsIntent(googleApiClient);
      OriginNativeActivity.nativeActivity.startActivityForResult(achIntent, 1003);
    }
    else
    {
      Log.e(TAG, "trying to showAchievements, but not connected to google play services");
      OriginNativeActivity.showToast("You must be connected to Google Play Services to see achievements!", true);
    }
  }
  
  public void reportAchievement(String achievementId, int percent)
  {
    if(connected && googleApiClient.isConnected())
    {
      Log.d(TAG, "reporting achievement: " + achievementId + " : " + percent + "%");
      Games.Achievements.setSteps(googleApiClient, achievementId, percent);
      if(percent >= 100)
        Games.Achievements.unlock(googleApiClient, achievementId);
    }
    else
    {
      Log.e(TAG, "trying to reportAchievement, but not connected to google play services");
    }
  }

  public void showLeaderboard(String id)
  {
    if(connected && googleApiClient.isConnected())
    {
      Intent intent;
      if(id.equals(""))
      {
        Log.d(TAG, "showing all leaderboards");
        intent = Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient);
      }
      else
      {
        Log.d(TAG, "showing leaderboard: " + id);        
        intent = Games.Leaderboards.getLeaderboardIntent(googleApiClient, id);
      }
      OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1004);
    }
    else
    {
      Log.e(TAG, "trying to showLeaderboard, but not connected to Google Play Services");
      OriginNativeActivity.showToast("You must be connected to Google Play Services to view leaderboards!", true);
    }
  }
  
  public void reportScore(String id, int score)
  {
    if(connected && googleApiClient.isConnected())
    {
      Log.d(TAG, "reporting score: " + id + " : " + score);
      Games.Leaderboards.submitScore(googleApiClient, id, score);
    }
    else
    {
      Log.e(TAG, "trying to reportScore, but not connected to google play services");
    }
  }

  public void showInvitations()
  {
    if(connected && googleApiClient.isConnected())
    {
      Intent intent = Games.Invitations.getInvitationInboxIntent(googleApiClient);
      OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1005);
    }
    else
    {
      Log.e(TAG, "trying to showInvites, but not connected to google play services");
      OriginNativeActivity.showToast("You must be connected to Google Play Services to see invitations!", true);
    }
  }
  
  public boolean hasMatch()
  {
    // A room only counts as a match once onRoomConnected has run, not as soon as it has an id.
    return currentRoomId != null && currentRoomConnected;
  }
  
  public boolean waitingForMorePlayers()
  {
    Log.e(TAG, "CHECK: " + currentParticipantIds.size() + " < " + recreateMinPlayers);
    
    // going to wait for more players if:
    //  the number of participants is less than the minPlayers needed to start the match
    return currentParticipantIds.size() < currentRoomMinPlayers;
  }


  /** Automatch + invite. Doesn't wait for the invited players to respond. */
  public void automatch(String[] playersToInvite, int minPlayers, int maxPlayers, int groupId)
  {
    if(connected && googleApiClient.isConnected())
    {
      // if:
      //  currently leaving a room
      //  and started leaving it less than 5 seconds ago
      // then:
      //  remember the match info and create it once the old room has been left
      if(leavingRoom && (System.currentTimeMillis() - leavingRoomTime) < 5000)
      {
        Log.d(TAG, "trying to create a match, but currently leaving a room. will try to create once old room is done");
        
        tryToCreateRoomOnLeave = true;
        
        // info about room we want to join
        recreatePlayersToInvite = playersToInvite;
        recreateMinPlayers = minPlayers;
        recreateMaxPlayers = maxPlayers;
        recreateGroupId = groupId;
      }
      else if(currentRoomId != null)
      {
        // already connected to a room
        Log.d(TAG, "trying to create a match, but already have room");
      }
      else
      {
        // message listener for all players
        // status listener for connecting
        // variant to specify what group the team goes into
        int numOpponents = minPlayers-1;
        int numOpponentsMax = maxPlayers-1;
        
        // cap at min 1 max 3
        if(numOpponents < 1) numOpponents = 1;
        else if(numOpponents > 3) numOpponents = 3;
        if(numOpponentsMax < 1) numOpponentsMax = 1;
        else if(numOpponentsMax > 3) numOpponentsMax = 3;
        
        // the invited players take up some of the opponent slots, so only automatch the rest
        int numOpponentsRange = numOpponentsMax - playersToInvite.length;
        if(numOpponentsRange < numOpponents)
          numOpponents = numOpponentsRange;
        
        // start match
        Log.e(TAG, "matching:");
        Log.e(TAG, "   group id: " + groupId);
        for(int i = 0; i < playersToInvite.length; ++i)
          Log.e(TAG, "   inviting: " + playersToInvite[i]);
        Log.e(TAG, "   automatching: num opponents: " + numOpponents + " - " + numOpponentsRange);
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this)
          .setMessageReceivedListener(this)
            .setRoomStatusUpdateListener(this)
                .setVariant(groupId);
        
        // add players we are inviting to the match
        // do these immediately (don't wait for them to receive the notifications)
        if(playersToInvite.length > 0)
          roomConfigBuilder.addPlayersToInvite(playersToInvite);
        
        // add automatch info
        if(numOpponents > 0)
        {
          Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(numOpponents, numOpponentsRange, 0);
          roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        }
        
        // create the room
        currentRoomConnected = false;         // reset to false, will be true after connect
        pendingRoomCreation = true;           // waiting for room to be created
        Games.RealTimeMultiplayer.create(googleApiClient, roomConfigBuilder.build());
      }
    }
    else
    {
      // When not connected, a connection attempt is started here, but the match itself isn't
      // retried; the caller has to call again.
      googleApiClient.connect();
      
      Log.e(TAG, "trying to automatch, but not connected to google play services");
      OriginNativeActivity.showToast("Error: You must be logged in.", true);
    }
  }
    
  public void joinInvitationMatch(String invitationId)
  {
    Log.d(TAG, "joining invitation match: " + invitationId);
    
    // Any leave in progress counts here, unlike automatch, which checks how long the leave has
    // been running.
    if(leavingRoom)
    {
      Log.d(TAG, "trying to join an invitation match, but currently leaving a room. will try to create once old room is done");
      
      tryToCreateInvitationRoomOnLeave = true;
      
      // info about room we want to join
      recreateInvitationId = invitationId;
    }
    else if(currentRoomId != null)
    {
      Log.d(TAG, "trying to join an invitation match, but already have room. leave room, then join");
      
      tryToCreateInvitationRoomOnLeave = true;
      
      // info about room we want to join
      recreateInvitationId = invitationId;
      
      // leave room
      endMatch();
    }
    else
    {
      // message listener for all players
      // status listener for connecting
      RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this)
        .setMessageReceivedListener(this)
          .setRoomStatusUpdateListener(this)
              .setInvitationIdToAccept(invitationId);
      
      // join match
      currentRoomConnected = false;         // reset to false, will be true after connect
      pendingRoomCreation = true;           // waiting for room to be created
      Games.RealTimeMultiplayer.join(googleApiClient, roomConfigBuilder.build());
    }
  }
  
  public void endMatch()
  {
    Log.d(TAG, "ending global match...");
    
    // Cases:
    //
    //  Already leaving a room (will get callback leaving it, so no need to do anything)
    if(leavingRoom && (System.currentTimeMillis() - leavingRoomTime) < 5000)
    {
      Log.d(TAG, "api end match, but already leaving room.");
    }
    //  Room hasn't been created or joined yet, so flag it to be left once it is created
    else if(currentRoomId == null)
    {
      if(pendingRoomCreation)
      {
        Log.d(TAG, "api end match, but room has not been created yet. Will cancel once room is created.");
        
        // Only a flag is set here. onRoomCreated sees it and leaves the room once it exists.
        leavingRoomTime = System.currentTimeMillis();
        leavingRoom = true;
      }
      else
      {
        Log.d(TAG, "api end match, but matching has not been started");
      }
    }
    else
    {
      leavingRoomTime = System.currentTimeMillis();
      leavingRoom = true;
      // The match is marked as not connected at once, so hasMatch is false and sendMatchData stops
      // while the leave is pending.
      currentRoomConnected = false;
      Games.RealTimeMultiplayer.leave(googleApiClient, this, currentRoomId);
    }
  }
  
  public void sendMatchData(byte[] data, boolean reliable, String[] recipients)
  {
    if(!hasMatch())
    {
      Log.e(TAG, "error, trying to send data but current room is null");
    }
    else
    {
      if(reliable)
      {
        int numPlayersToSendTo = currentParticipantIds.size();
        if(recipients != null)
          numPlayersToSendTo = recipients.length;
        
        // loop through all players and send messages
        for(int i = 0; i < numPlayersToSendTo; ++i)
        {
          // check if the player of this room is the current player, and
          // don't send messages to ourself
          String pid;
          if(recipients == null)
            pid = currentParticipantIds.get(i);
          else
            pid = recipients[i];
          
          Player p = currentPlayers.get(pid);
          // The local player is found through the Player map, so a participant with no Player is
          // never treated as the local one.
          boolean isCurrentPlayer = p != null && p.getPlayerId().equals(currentPlayer.getPlayerId());
          if(!isCurrentPlayer)
          {
            Games.RealTimeMultiplayer.sendReliableMessage(googleApiClient, 
              new RealTimeMultiplayer.ReliableMessageSentCallback() {
                public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId)
                {
                }
              }, data, currentRoomId, pid);
          }
        }
      }
      else
      {
        // if:
        //  no recipients
        // then:
        //  send to everyone
        if(recipients == null)
        {
          // With no recipient list, the unreliable path sends one broadcast; the reliable path
          // instead loops over every participant.
          Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(googleApiClient, data, currentRoomId);
        }
        else
        {
          int numPlayersToSendTo = currentParticipantIds.size();
          if(recipients != null)
            numPlayersToSendTo = recipients.length;
          
          // loop through all players and send messages
          for(int i = 0; i < numPlayersToSendTo; ++i)
          {
            // check if the player of this room is the current player, and
            // don't send messages to ourself
            String pid;
            if(recipients == null)
              pid = currentParticipantIds.get(i);
            else
              pid = recipients[i];
            
            Player p = currentPlayers.get(pid);
            boolean isCurrentPlayer = p != null && p.getPlayerId().equals(currentPlayer.getPlayerId());
            if(!isCurrentPlayer)
            {
              Games.RealTimeMultiplayer.sendUnreliableMessage(googleApiClient, data, currentRoomId, pid);
            }
          }
        }
      }
    }
  }
  
  public void saveToCloud(byte[] dataToSave, boolean immediate)
  {
    if(!connected)
    {
      Log.e(TAG, "trying to save to cloud, but not connected to google services");
      OriginNativeActivity.originOnCloudEvent(2);
    }
    else if(dataToSave.length > 1024*1024)
    {
      Log.e(TAG, "trying to save to cloud, but data is more than 1 MB");
      OriginNativeActivity.originOnCloudEvent(7);
    }
    else if(uploadResultsPending > 0)
    {
      Log.e(TAG, "trying to save to cloud, but it is busy");
      OriginNativeActivity.originOnCloudEvent(6);
    }
    else
    {
      Log.d(TAG, "saving to cloud: " + dataToSave.length + " bytes");
      
      // Every slot reports back once per save, so the count starts at the full slot count.
      // processUploadResults only reports to the engine once this reaches zero.
      uploadResultsPending = MAX_KEYS;
      uploadErrorType = -1;
      numBytesUploaded = 0;
      numBytesToUpload = dataToSave.length;
      
      // split the data into pieces
      for(int dataSplitI = 0; dataSplitI < MAX_KEYS; ++dataSplitI)
      {
        // split up the data
        byte[] splitDataToSave = null;
        // Slots past the end of the data get a null array, so they overwrite any longer save left
        // in those keys from before.
        if(dataToSave.length > 1024*256*dataSplitI)
        {
          int splitStart = 1024*256*dataSplitI;
          int splitEnd = Math.min(1024*256*(dataSplitI+1), dataToSave.length);
          splitDataToSave = Arrays.copyOfRange(dataToSave, splitStart, splitEnd);
        }
        
        // always save, even if saving a null array
        if(immediate)
        {
          // The key is deleted before the immediate update, so the new piece replaces whatever
          // that key held.
          AppStateManager.delete(googleApiClient, dataSplitI);
          PendingResult<AppStateManager.StateResult> result = AppStateManager.updateImmediate(googleApiClient, dataSplitI, splitDataToSave);
          result.setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
            @Override
            public void onResult(AppStateManager.StateResult result)
            {
              Log.d(TAG, "cloud updateImmediate result");
              // This callback may run once per key. The shared counters are only finished when the
              // last result comes in.
              uploadResultsPending--; // keep track of how many results are pending
              
              // check if successful
              if(!result.getStatus().isSuccess())
              {
                // status is not a success result
                Log.e(TAG, "- error when trying to save to cloud. Maybe not connected to internet. Status: " + result.getStatus());
                // Only the first error type is kept; later failures in the same save don't
                // overwrite it.
                if(uploadErrorType == -1) uploadErrorType = 0;
                processUploadResults();
              }
              else
              {
                AppStateManager.StateConflictResult conflictResult = result.getConflictResult();
                AppStateManager.StateLoadedResult loadedResult= result.getLoadedResult();
                if (loadedResult != null)
                {
                  // data was saved to the cloud
                  Log.d(TAG, "- cloud save result: " + loadedResult.getStatus());
                  byte[] data = loadedResult.getLocalData();
                  if(data == null)
                    Log.d(TAG, "cloud saved key: " + loadedResult.getStateKey() + ", length: null");
                  else
                  {
                    Log.d(TAG, "- cloud saved key: " + loadedResult.getStateKey() + ", length: " + data.length + " bytes");
                    // Only the bytes the service reports as saved are counted. Success means this
                    // total matches numBytesToUpload once all keys have answered.
                    numBytesUploaded += data.length;
                  }
                  processUploadResults();
                }
                else if (conflictResult != null)
                {
                  // conflicting save parts
                  Log.e(TAG, "- cloud save conflict result");
                  
                  // just resolve the conflict and set the data to our data
                  AppStateManager.resolve(googleApiClient, conflictResult.getStateKey(), conflictResult.getResolvedVersion(), conflictResult.getLocalData());
                  processUploadResults();
                }
              }
            }
          });
        }
        else
        {
          // A non-immediate update sets no callback, so its pending slot is released at once.
          // Because of that, no completion event is ever sent for a save that isn't immediate.
          uploadResultsPending--;
          AppStateManager.update(googleApiClient, dataSplitI, splitDataToSave);
        }
      }
    }
  }
  
  public void loadFromCloud()
  {
    if(!connected)
    {
      Log.e(TAG, "trying to load from cloud, but not connected to google services");
      OriginNativeActivity.originOnCloudEvent(5);
    }
    else if(downloadBusy)
    {
      Log.e(TAG, "trying to save to cloud, but it is busy");
      OriginNativeActivity.originOnCloudEvent(6);
    }
    else
    {
      downloadBusy = true;
      
      AppStateManager.list(googleApiClient).setResultCallback(new ResultCallback<AppStateManager.StateListResult>() {
        @Override
        public void onResult(AppStateManager.StateListResult result) {
          Log.d(TAG, "cloud download status: " + result.getStatus());
          
          // The busy flag is cleared before the result is checked, so a failed list still allows
          // another load.
          downloadBusy = false;
          if(!result.getStatus().isSuccess())
          {
            // status is not a success result, execute callback
            Log.e(TAG, "error: ");
            OriginNativeActivity.originOnCloudEvent(3);
            return;
          }
          
          // download all the pieces
          int numFinalBytes = 0;
          // Each piece is indexed by its state key, so keys must fall below MAX_KEYS.
          byte[][] downloadedKeys = new byte[MAX_KEYS][];
          AppStateBuffer buf = result.getStateBuffer();
          for(int i = 0; i < buf.getCount(); ++i)
          {
            AppState state = buf.get(i);
            int key = state.getKey();
            Log.d(TAG, "cloud downloaded key: " + key);

            // get key and data
            byte[] data = state.getLocalData();
            if(data != null)
            {
              Log.d(TAG, "cloud downloaded key: " + state.getKey() + ", num bytes: " + data.length);
              numFinalBytes += data.length;
              
              // store data
              downloadedKeys[key] = data;
            }
            else
            {
              Log.d(TAG, "cloud downloaded key: " + state.getKey() + ", num bytes: null");
            }
          }
          buf.release();

          // copy to final data buffer
          byte[] finalData = new byte[numFinalBytes];
          int numBytesActuallyCopied = 0;
          for(int i = 0; i < MAX_KEYS; ++i)
          {
            // stop at the first null/empty key
            if(downloadedKeys[i] == null || downloadedKeys[i].length == 0)
              break;
            
            System.arraycopy(downloadedKeys[i], 0, finalData, numBytesActuallyCopied, downloadedKeys[i].length);
            numBytesActuallyCopied += downloadedKeys[i].length;
          }
          
          // execute callback
          OriginNativeActivity.originOnCloudData(finalData);
        }
      });
    }
  }
  
  public void onConnected(Bundle connectionHint) {
    
    Log.d(TAG, "connected to google api");
    connected = true;
    
    // current player
    currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);
    currentPlayerId = currentPlayer.getPlayerId();
    OriginNativeActivity.originSyncLocalPlayer(currentPlayerId, currentPlayer.getDisplayName());
    Log.d(TAG, "local player: " + currentPlayerId + ", " + currentPlayer.getDisplayName());
    
    // get max number of cloud save slots
    MAX_KEYS = AppStateManager.getMaxNumKeys(googleApiClient);
    if(MAX_KEYS == 0)
    {
      Log.e(TAG, "couldn't get max number of keys");
      connected = false;
    }
    
    // load friends list
    else
    {
      Log.d(TAG, "loading friends list...");
      PendingResult result = Games.Players.loadInvitablePlayers(googleApiClient, 25, false);
      result.setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
        public void onResult(Players.LoadPlayersResult result)
        {
          Log.d(TAG, "loaded friends list result: " + result.toString());
          
          Log.d(TAG, "loaded friends list result: " + result.getStatus());
          if(result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)
          {
            Log.e(TAG, "error loading friends list: " + result.getStatus().getStatusCode() + ", " + result.getStatus());
          }
          else
          {
            // loop through friends and create list of usernames
            ArrayList<String> friendIds = new ArrayList<String>();
            ArrayList<String> friendNames = new ArrayList<String>();
            for(Player p : result.getPlayers())
            {
              String pId = p.getPlayerId();
              String pName = p.getDisplayName();
              
              if(pId != null && pName != null)
              {
                // remove non-ascii chars
                String regex = "[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+";
                try
                {
                  pId = Normalizer.normalize(pId, Normalizer.Form.NFKD);
                  pId = new String(pId.replaceAll(regex, "").getBytes("ascii"), "ascii");
                  pName = Normalizer.normalize(pName, Normalizer.Form.NFKD);
                  pName = new String(pName.replaceAll(regex, "").getBytes("ascii"), "ascii");
                }
                catch(UnsupportedEncodingException e)
                {
                  Log.e(TAG, "error normalizing friend names");
                }
                
                Log.d(TAG, "got friend from api: " + pId + ", " + pName);
                friendIds.add(pId);
                friendNames.add(pName);
              }
            }
            
            // send whole list to engine
            String[] friendIdsArray = friendIds.toArray(new String[friendIds.size()]);
            String[] friendNamesArray = friendNames.toArray(new String[friendNames.size()]);
            // The engine only gets the friend list when both arrays are non-empty and the same
            // length.
            if(
              friendIdsArray != null &&
              friendNamesArray != null &&
              friendIdsArray.length > 0 &&
              friendNamesArray.length > 0 &&
              friendIdsArray.length == friendNamesArray.length)
              OriginNativeActivity.originSyncFriendsList(friendIdsArray, friendNamesArray);
          }
        }
      });
      
      // register invitation listener
      Games.Invitations.registerInvitationListener(googleApiClient, this);
      
      // started by an invite
      if(connectionHint != null)
      {
        // The connection hint is only checked for an invitation when the app was started by one.
        Invitation inv = connectionHint.getParcelable("invitation");
        if(inv != null)
        {
          Log.d(TAG, "started by invite: " + inv.getInvitationId() + ", " + inv.getVariant());
          OriginNativeActivity.originOnReceivedInvite(inv.getInvitationId(), inv.getVariant());
        }
      }
    }
  }
  
  public void onConnectionSuspended(int cause)
  {
    Log.d(TAG, "connection suspended");
    connected = false;
    
    // reset user data, player will have to login again
    currentPlayer = null;
    currentPlayerId = null;
    OriginNativeActivity.originLogOutPlayer();
  }
  
  public void onConnectionFailed(ConnectionResult result)
  {
    Log.d(TAG, "connection failed");
    
    // show a dialog
    if(!OriginNativeActivity.nativeActivity.resolvingGoogleApiError)
    {
      if(result.hasResolution())
      {
        try
        {
          Log.d(TAG, "error when trying to connect, but google play services can resolve it");
          OriginNativeActivity.nativeActivity.resolvingGoogleApiError = true;
          // Sign-in dialog
          result.startResolutionForResult(OriginNativeActivity.nativeActivity, 1002);
        }
        catch (IntentSender.SendIntentException e)
        {
          // If the resolution intent can't be sent, the client just tries to connect again.
          googleApiClient.connect();
        }
      }
      else
      {
        // if:
        //  get to this case, then there was a developer error and won't be able to resolve this one by just connecting
        // then:
        //  display dialog box
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), OriginNativeActivity.nativeActivity, 0 /* request code */);
        if(errorDialog != null)
          errorDialog.show();
        Log.e(TAG, "developer error when trying to connect: " + result.getErrorCode());
        // The flag is set even without a resolution, so later failures show no more dialogs.
        OriginNativeActivity.nativeActivity.resolvingGoogleApiError = true;
      }
    }
  }
  
  private void processUploadResults()
  {
    if(uploadResultsPending <= 0)
    {
      // upload has completed
      
      // if:
      //  number of bytes uploaded == number of total bytes
      // then:
      //  success
      if(numBytesUploaded == numBytesToUpload)
      {
        OriginNativeActivity.originOnCloudEvent(1);
      }
      // if:
      //  there was an error recording any of the
      //  upload results.
      // then:
      //  report the error
      else if(uploadErrorType != -1)
      {
        OriginNativeActivity.originOnCloudEvent(uploadErrorType);
      }
      // if:
      //  number of bytes uploaded does not equal number
      //  of bytes to upload
      //  and there were no errors recorded
      // then:
      //  callback invoked with unexpected null status
      else
      {
        Log.e(TAG, "num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
        OriginNativeActivity.originOnCloudEvent(0);
      }
    }
  }
  
  @Override
  public void onJoinedRoom(int statusCode, Room room)
  {
    pendingRoomCreation = false;
    if (statusCode != GamesStatusCodes.STATUS_OK)
    {
      Log.e(TAG, "onJoinedRoom, error: " + statusCode);
      
      // failed to join room
      OriginNativeActivity.originOnMatchEnd(1);
    }
    else
    {
      Log.d(TAG, "onJoinedRoom: " + room.getRoomId());
      
      updateCurrentRoom(room);
      
      // get other player's info
      updateMatchPlayers(room);
    }
  }
  
  /** Resets the room state without waiting for callbacks from google */
  public void appCloseManualOnLeftRoom()
  {
    pendingRoomCreation = false;
    currentRoomId = null;
    currentParticipantIds = null;
    currentPlayers = null;
    currentRoomConnected = false;
    leavingRoom = false;
    tryToCreateRoomOnLeave = false;
    tryToCreateInvitationRoomOnLeave = false;
  }
  
  @Override
  public void onLeftRoom(int statusCode, String roomId)
  {
    pendingRoomCreation = false;
    currentRoomId = null;
    currentParticipantIds = null;
    currentPlayers = null;
    currentRoomConnected = false;
    
    // If a player made the call to leave the room, we set leavingRoom=true before the call.
    // So, even though "onLeftRoom" will be called AFTER that call, we know when our disconnections are
    // being notified.
    if(!leavingRoom)
    {
      // the room was left without endMatch being called, so tell the engine the match ended
      Log.d(TAG, "onLeftRoom (disconnect event)");
      
      // disconnect
      OriginNativeActivity.originOnMatchEnd(1);
    }
    else
    {
      // means that EndMatch was called
      Log.d(TAG, "onLeftRoom (endMatch was manually called)");
      
      leavingRoom = false;
    }
    
    // see if leaving room was called because of a call to create/join a new room, in which case,
    // wait for this to finish and then recreate/rejoin the new room. If not waiting for a new room,
    // then we are just waiting for the current room to be exited.
    if(tryToCreateRoomOnLeave)
    {
      Log.d(TAG, "pending a recreate, so restart match");
      tryToCreateRoomOnLeave = false;
      
      automatch(recreatePlayersToInvite, recreateMinPlayers, recreateMaxPlayers, recreateGroupId);
    }
    else if(tryToCreateInvitationRoomOnLeave)
    {
      Log.d(TAG, "pending a recreate, so restart invitation match");
      tryToCreateInvitationRoomOnLeave = false;
      
      joinInvitationMatch(recreateInvitationId);
    }
  }
  
  @Override
  public void onRoomConnected(int statusCode, Room room)
  {
    pendingRoomCreation = false;
    if (statusCode != GamesStatusCodes.STATUS_OK)
    {
      Log.e(TAG, "onRoomConnected, error: " + statusCode);

      // failed to connect to room
      OriginNativeActivity.originOnMatchEnd(1);
    }
    else
    {
      Log.d(TAG, "onRoomConnected: " + room.getRoomId());
      
      // save room info
      updateCurrentRoom(room);
      
      // get other player's info
      updateMatchPlayers(room);
      
      // flag the room as connected
      currentRoomConnected = true;
      
      // player specific info
      int numPlayers = currentParticipantIds.size();
      // The arrays skip one entry for the local player, which assumes the local player appears in
      // the room's list exactly once.
      String ids[] = new String[numPlayers-1];
      String playerIds[] = new String[numPlayers-1];
      String displayNames[] = new String[numPlayers-1];
      int i = 0;
      for(String id : room.getParticipantIds())
      {
        // check if the player of this room is the current player, and
        // don't add them.
        Player p = currentPlayers.get(id);
        boolean isCurrentPlayer = p != null && p.getPlayerId().equals(currentPlayer.getPlayerId());
        if(!isCurrentPlayer)
        {
          ids[i] = id;
          displayNames[i] = room.getParticipant(id).getDisplayName();
          // Automatched strangers may have no Player object, so their player id is sent as an
          // empty string.
          playerIds[i] = p == null ? "" : p.getPlayerId();
          i++;
        }
        // use the local player's participant id in this room as the current player id
        else
        {
          // From here on, currentPlayerId holds the local participant id for this room rather than
          // the account player id.
          currentPlayerId = id;
          OriginNativeActivity.originSyncLocalPlayer(currentPlayerId, currentPlayer.getDisplayName());
        }
      }

      // notify engine
      OriginNativeActivity.originOnRoomConnected(ids, displayNames, playerIds);
    }
  }
  
  @Override
  public void onRoomCreated(int statusCode, Room room)
  {
    pendingRoomCreation = false;
    if (statusCode != GamesStatusCodes.STATUS_OK)
    {
      Log.e(TAG, "onRoomCreated, error: " + statusCode);
      
      // failed to create room
      OriginNativeActivity.originOnMatchEnd(1);
    }
    else
    {
      Log.d(TAG, "onRoomCreated: " + room.getRoomId());
      
      // save room id
      updateCurrentRoom(room);
      
      // The participant list is filled later, by onRoomConnected or the peer callbacks, not at
      // creation time.
      currentParticipantIds = null;
      currentRoomConnected = false;
      
      // if:
      //  a call to remove this room has been made while waiting for room to be created
      // then:
      //  leave room
      if(leavingRoom)
      {
        Log.d(TAG, "match was cancelled before room finished getting created, so leaving room now");
        currentRoomConnected = false;
        Games.RealTimeMultiplayer.leave(googleApiClient, this, currentRoomId);
      }
    }
  }
  
  /** Called when a message is received from another participant */
  @Override
  public void onRealTimeMessageReceived(RealTimeMessage message)
  {
    OriginNativeActivity.originOnMatchDataReceived(message.getSenderParticipantId(), message.getMessageData());
  }
  
  @Override
  public void onConnectedToRoom (Room room)
  {
    Log.d(TAG, "onConnectedToRoom");
  }

  @Override
  public void onDisconnectedFromRoom (Room room)
  {
    Log.d(TAG, "onDisconnectedFromRoom");
  }

  @Override
  public void onP2PConnected (String participantId)
  {
    Log.d(TAG, "onP2PConnected");
  }

  @Override
  public void onP2PDisconnected (String participantId)
  {
    Log.d(TAG, "onP2PDisconnected");
  }

  @Override
  public void onPeerDeclined (Room room, List<String> participantIds)
  {
    Log.d(TAG, "onPeerDeclined");
  }

  @Override
  public void onPeerInvitedToRoom (Room room, List<String> participantIds)
  {
    Log.d(TAG, "onPeerInvitedToRoom");
  }

  @Override
  public void onPeerJoined (Room room, List<String> participantIds)
  {
    Log.d(TAG, "onPeerJoined");
    for(String playerId : participantIds)
    {
      Log.d(TAG, "peer joined: " + playerId);
    }
  }

  @Override
  public void onPeerLeft (Room room, List<String> participantIds)
  {
    Log.d(TAG, "onPeerLeft");
    for(String pId : participantIds)
    {
      Log.d(TAG, "peer left: " + pId);
    }
  }

  @Override
  public void onPeersConnected (Room room, List<String> participantIds)
  {
    Log.d(TAG, "onPeersConnected");
    for(String pId : participantIds)
    {
      Log.d(TAG, "peer connected: " + pId);
      OriginNativeActivity.originPlayerChangedState(pId, 2);
    }
    
    // update current players
    updateMatchPlayers(room);
  }

  @Override
  public void onPeersDisconnected (Room room, List<String> participantIds)
  {
    Log.d(TAG, "onPeersDisconnected");
    for(String pId : participantIds)
    {
      Log.d(TAG, "peer disconnected: " + pId);
      OriginNativeActivity.originPlayerChangedState(pId, 1);
    }
    
    // update current players
    updateMatchPlayers(room);
  }

  @Override
  public void onRoomAutoMatching (Room room)
  {
    Log.d(TAG, "onRoomAutoMatching");
  }

  @Override
  public void onRoomConnecting (Room room)
  {
    Log.d(TAG, "onRoomConnecting");
  }
  
  @Override
  public void onInvitationReceived (Invitation invitation)
  {
    Log.d(TAG, "got invitation: " + invitation.getInvitationId());
    
    // show popup
    showInvitations();
  }
  
  @Override
  public void onInvitationRemoved (String invitationId)
  {
    
  }
  
  public void onPause()
  {
    
  }
  
  public void onResume()
  {
  }
  
  
  private void updateMatchPlayers(Room room)
  {
    // save list of participant ids
    currentParticipantIds = room.getParticipantIds();
    
    // map all the current players in the room, so their full id can be obtained
    // (their participant id is only unique for THIS match, not a universal player id)
    currentPlayers = new HashMap<String, Player>();
    // Participant ids are only valid inside this room, so this map is how a participant is linked
    // back to a Player.
    for(String id : currentParticipantIds)
    {
      currentPlayers.put(id, room.getParticipant(id).getPlayer());
    }
    
    // if:
    //  fewer players than the minimum needed to start
    // then:
    //  wait for more players
    if(waitingForMorePlayers())
    {
      Log.e(TAG, "still waiting");
    }
  }
  
  private void updateCurrentRoom(Room room)
  {
    currentRoomId = room.getRoomId();
    
    // internal room info
    currentRoomMinPlayers = 2; // 2 is default if there are no automatch criteria. otherwise:
    Bundle autoMatchCriteria = room.getAutoMatchCriteria();
    if(autoMatchCriteria != null)
      currentRoomMinPlayers = autoMatchCriteria.getInt("min_automatch_players");
  }
  
}
