/*
 * Links the app to a Dropbox account and keeps three kinds of local user data (notes, bookmarks
 * and completed reading days) in step with matching files in the Dropbox root folder. The auth
 * methods obtain an access token, save it in preferences and build the Dropbox v2 client that
 * every later call uses. Each public sync method checks the network and the token, then starts a
 * background task. That task compares the remote file's rev with the rev saved in preferences,
 * downloads into a cache file when needed, and merges or replaces the local database. It then
 * writes the whole database back to that cache file, uploads it, and saves the new rev. When the
 * task finishes, registered listeners are notified on the UI thread and an optional toast is
 * shown.
 */
package com.dalletra.dailybread.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.item.BookmarkItem;
import com.dalletra.dailybread.item.NoteItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each instance owns its own token and client. Build it with a token to sync straight away, or
 * with the app name only and then run startAuthentication followed by postAuthentication.
 */
public class SyncManager {
    /**
     * Preference key for the access token: postAuthentication writes the token and unLink resets
     * it.
     */
    public static final String SYNC_TOKEN = "sync_token";
    /**
     * Stored as an int: postAuthentication sets it to 1 and unLink sets it to 0.
     */
    public static final String SYNC_LINK = "sync_link";
    /**
     * Holds the display name fetched in postAuthentication; unLink resets it.
     */
    public static final String SYNC_USER = "sync_user";
    public static final String SYNC = "SYNC_MAN";

    /**
     * These names serve both as the file names in the Dropbox root and as the names of the local
     * copies in the app cache directory.
     */
    public static final String NOTE_FILE_NAME = "notes.html";
    public static final String BOOKMARK_FILE_NAME = "bookmarks.html";
    public static final String PROGRESS_FILE_NAME = "progress.html";
    public static final String DISCUSS_FILE_NAME = "discussions.html";


    /**
     * Each key stores the Dropbox rev of its file as last seen by this app, from an upload.
     * isRemoteRevUpdated reports a change whenever the remote rev differs from the stored one.
     */
    public static final String LOCAL_NOTES_REV = "local_notes_rev";
    public static final String LOCAL_BOOKMARK_REV = "local_bookmark_rev";
    public static final String LOCAL_PROGRESS_REV = "local_progress_rev";
    public static final String LOCAL_DISCUSS_REV = "local_disucss_rev";
    /**
     * postAuthentication sets this to the device time of linking, and every finished sync task
     * replaces it with the server-modified time of the file it handled. It therefore reflects
     * whichever task ran last.
     */
    public static final String SYNC_MOD_TIME = "sync_mod_time";
    /**
     * These paths are computed when the class is initialised, so the application singleton must
     * already exist before SyncManager is first touched.
     */
    private static final String NOTE_FILE_FULL_PATH = DailyBreadApplication.getInstance().getCacheDir() + File.separator + NOTE_FILE_NAME;
    private static final String BOOKMARK_FILE_FULL_PATH = DailyBreadApplication.getInstance().getCacheDir() + File.separator + BOOKMARK_FILE_NAME;
    private static final String PROGRESS_FILE_FULL_PATH = DailyBreadApplication.getInstance().getCacheDir() + File.separator + PROGRESS_FILE_NAME;
    private static final String DISCUSS_FILE_FULL_PATH = DailyBreadApplication.getInstance().getCacheDir() + File.separator + DISCUSS_FILE_NAME;


    /**
     * Pattern of the progress entries: four-digit year, two-digit month and two-digit day with no
     * separators. Both the merge and the overwrite of progress data parse with it.
     */
    public static final String DB_DATE_FORMAT = "yyyyMMdd";
    /**
     * A null value means "not linked". isTokenExisted looks only at this field, so every sync path
     * is gated by it.
     */
    private String accessToken = null;
    /**
     * Stays null until a non-empty token is given to the constructor or postAuthentication runs;
     * setAccessToken does not create it.
     */
    private DbxClientV2 dbxClient = null;

    /**
     * Plain lists that are iterated on the UI thread in onPostExecute. Adding does not check for
     * duplicates, so a listener added twice is called twice.
     */
    private List<OnSyncFinishedListener> onSyncFinishedListenerList;
    private List<OnAuthFinishedListener> onAuthFinishedListenerList;

    /**
     * Called on the UI thread after any of the three sync tasks returns, including when it stopped
     * early on an error.
     */
    public interface OnSyncFinishedListener{
        void onSyncFinished();
    }

    public interface OnAuthFinishedListener{
        void onAuthFinished();
    }

    public interface OnProgressSyncFinishedListener{
        void onProgressSyncFinished();
    }

    private String appName;

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    /**
     * Result codes of isRemoteRevUpdated; callers only compare them for equality.
     */
    private final int REMOTE_NO_CHANGE = 0;
    private final int REMOTE_CHANGED = 1;
    private final int REMOTE_ERROR = -1;
    private final int REMOTE_PATH_NOT_FOUND = -2;

    /**
     * No client and no token are created here, so every sync call returns at its token check until
     * authentication completes.
     */
    public SyncManager(String appName){
        this.appName = appName;
        onSyncFinishedListenerList = new ArrayList<OnSyncFinishedListener>();
        onAuthFinishedListenerList = new ArrayList<OnAuthFinishedListener>();
    }

    public SyncManager(String appName, String token){
        this.appName = appName;
        // A null or empty token leaves both dbxClient and accessToken null, which is the same
        // state as the one-argument constructor.
        if(token != null && token.length() > 0) {
            //V2
            DbxRequestConfig config = new DbxRequestConfig(appName);
            dbxClient = new DbxClientV2(config, token);
            accessToken = token;
        }
        onSyncFinishedListenerList = new ArrayList<OnSyncFinishedListener>();
        onAuthFinishedListenerList = new ArrayList<OnAuthFinishedListener>();
    }

    public String getAccessToken(){
        return accessToken;
    }

    /**
     * Only the field changes; dbxClient keeps its old value. A token set here before
     * postAuthentication is used in place of the one from the OAuth flow.
     */
    public void setAccessToken(String accessToken){
        this.accessToken = accessToken;
    }

    /**
     * Starts the Dropbox OAuth2 flow and returns at once. The token is read afterwards by
     * postAuthentication.
     */
    public void startAuthentication(Context context){
        //V2
        Auth.startOAuth2Authentication(context, APP_KEY);
    }

    public String postAuthentication(){
        // The OAuth result is read only when no token is held, so a token supplied earlier takes
        // precedence over the flow's result.
        if(accessToken == null) {
            // V2: Returns null if the Auth flow has not yet been initiated, or not successful.
            accessToken = Auth.getOAuth2Token();
        }
        // Returns null when no token is available either way; nothing is then written to
        // preferences.
        if (accessToken == null) return null;

        // If the account request below fails, userName keeps this initial value and that value is
        // what gets stored under SYNC_USER.
        String userName = "";
        String lastModTime = "";

        DailyBreadPreferences dailyBreadPreferences = DailyBreadApplication.getInstance().getPreferences();
        // The token is persisted before any network call, so a failed account lookup still leaves
        // the app linked.
        dailyBreadPreferences.setString(SyncManager.SYNC_TOKEN, accessToken);

        //V2
        DbxRequestConfig config = new DbxRequestConfig(appName);
        dbxClient = new DbxClientV2(config, accessToken);
        // The link flag is set before the account lookup and stays at 1 even if that lookup
        // throws.
        dailyBreadPreferences.setInt(SYNC_LINK, 1);

        try {
            // A blocking network request made on the calling thread; both exception types are only
            // logged.
            FullAccount account = dbxClient.users().getCurrentAccount();
            userName = account.getName().getDisplayName();

        } catch (DbxApiException ex) {
            ex.printStackTrace();
            Log.d(SYNC, ex.toString());
        } catch (DbxException ex) {
            ex.printStackTrace();
            Log.d(SYNC, ex.toString());
        }

        if(userName != null){
            dailyBreadPreferences.setString(SYNC_USER, userName);
        }

        // Local device time, formatted with the deprecated Date.toLocaleString; later sync tasks
        // replace it with Dropbox's server time.
        lastModTime = new Date().toLocaleString();
        dailyBreadPreferences.setString(SYNC_MOD_TIME, lastModTime);

        Log.d(SYNC, "" + (dbxClient!=null) + userName + lastModTime);

        return accessToken;
    }

    /**
     * Checks only that a token string is held, not that Dropbox still accepts it.
     */
    public boolean isTokenExisted(){
        return accessToken != null;
    }

    public void unLink(){
        Log.d(SYNC, "unlink is called");

        // The remote revoke is attempted only when both client and token exist, and its failures
        // are just logged. The local reset below runs in every case.
        if(dbxClient != null && accessToken != null){
            try {
                // Revoke the current token.  After this call, the token is no longer valid.
                dbxClient.auth().tokenRevoke();
            } catch (DbxApiException ex) {
                Log.e(SYNC, ex.getMessage());
            } catch (DbxException ex) {
                Log.e(SYNC, ex.getMessage());
            }

        }

        DailyBreadPreferences dailyBreadPreferences = DailyBreadApplication.getInstance().getPreferences();
        // Clearing the token and the rev keys means a later link does not compare against revs
        // recorded under this one. dbxClient is left set, but the cleared accessToken makes every
        // sync path stop at its token check.
        dailyBreadPreferences.setInt(SYNC_LINK, 0);
        dailyBreadPreferences.setString(SYNC_TOKEN, "");
        dailyBreadPreferences.setString(SYNC_USER, "");
        dailyBreadPreferences.setString(LOCAL_NOTES_REV, "");
        dailyBreadPreferences.setString(LOCAL_BOOKMARK_REV, "");
        dailyBreadPreferences.setString(LOCAL_PROGRESS_REV, "");
        accessToken = null;
    }

    public boolean isNetworkAvailable(){
        // Walks every network reported by the deprecated getAllNetworkInfo and matches on type
        // name. A connected network of any other type, for example ethernet, still yields false.
        ConnectivityManager cm =
                (ConnectivityManager)DailyBreadApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiOn = false;
        boolean isMobileOn = false;
        for(NetworkInfo info : cm.getAllNetworkInfo()){
            if(info.getTypeName().equalsIgnoreCase("WIFI")){
                if(info.isConnected())
                    isWifiOn = true;
            }
            if(info.getTypeName().equalsIgnoreCase("MOBILE")){
                if(info.isConnected())
                    isMobileOn = true;
            }
        }

        return isWifiOn || isMobileOn;
    }


    /**
     * sync notes with Dropbox
     * 1. compare local and remote file's revision number
     * 2. if overwrite is set or the remote file is missing
     *      - if remote changed: download and merge into local data
     *      - upload local data to remote
     * 3. otherwise, if remote changed
     *      - download and overwrite local data
     *      - upload local data back to remote
     * 4. otherwise do nothing
     * @param overwrite true to merge remote data and upload local data
     */
    public void syncNotesData(boolean overwrite){
        // The network check comes before the token check. Both fail silently, and because no task
        // starts, no listener is called.
        if(!isNetworkAvailable()){
            return;
        }

        Log.d(SYNC,"syncNotesData start");

        if(!isTokenExisted()) {
            Log.d(SYNC, "token not found");
            return;
        }

        // A new task is created on each call because an AsyncTask instance can execute only once.
        // The flag arrives in doInBackground as the array's first element.
        DropboxNotesSyncTask dropboxNotesSyncTask = new DropboxNotesSyncTask();
        dropboxNotesSyncTask.execute(overwrite);

    }

    public void syncBookmarkData(boolean overwrite){
        // Same gates as the notes sync; only the task started differs.
        if(!isNetworkAvailable()){
            return;
        }

        Log.d(SYNC,"syncBookmakrData start");

        if(!isTokenExisted()) {
            Log.d(SYNC, "token not found");
            return;
        }

        DropboxBookmarkSyncTask dropboxBookmarkSyncTask = new DropboxBookmarkSyncTask();
        dropboxBookmarkSyncTask.execute(overwrite);
    }

    public void syncProgressData(boolean overwrite){
        // Same gates as the notes sync; the task started handles the completed-day records.
        if(!isNetworkAvailable()){
            return;
        }

        Log.d(SYNC,"syncProgressData start");

        if(!isTokenExisted()) {
            Log.d(SYNC, "token not found");
            return;
        }

        DropboxProgressSyncTask dropboxProgressSyncTask = new DropboxProgressSyncTask();
        dropboxProgressSyncTask.execute(overwrite);
    }

    public void addOnSyncFinishedListener(OnSyncFinishedListener onSyncFinishedListener){
        // No duplicate check, so the same listener can be registered more than once.
        onSyncFinishedListenerList.add(onSyncFinishedListener);
    }

    public void removeOnSyncFinishedListener(OnSyncFinishedListener onSyncFinishedListener){
        // Removes only the first matching entry, so a listener added twice needs two removals.
        if(onSyncFinishedListenerList.contains(onSyncFinishedListener))
            onSyncFinishedListenerList.remove(onSyncFinishedListener);
    }

    public void addOnAuthFinishedListener(OnAuthFinishedListener onAuthFinishedListener){
        onAuthFinishedListenerList.add(onAuthFinishedListener);
    }

    public void removeOnAuthFinishedListener(OnAuthFinishedListener onAuthFinishedListener){
        if(onAuthFinishedListenerList.contains(onAuthFinishedListener))
            onAuthFinishedListenerList.remove(onAuthFinishedListener);
    }

    /**
     * merge the data from the downloaded remote file into local
     * @param path the local path of the downloaded remote file
     * @return true if local data was changed
     */
    private boolean mergeRemoteNotesData(String path){
        // Remote notes are matched to local ones by date. Local text is never deleted: a remote
        // note is either stored, skipped, or prepended to the existing text.
        List<NoteItem> remoteNoteList =  XMLNotesManager.read(path);
        DailyBreadUserDatabase userDatabase = DailyBreadApplication.getInstance().getUserData();

        boolean changed = false;
        for(NoteItem remoteNoteItem : remoteNoteList){
            String existingNote = userDatabase.getNoteText(remoteNoteItem.date);
            // An empty local text for that date means no note exists, and the remote note is saved
            // as is.
            if(existingNote.equals("")){
                // if no local note exists
                userDatabase.saveNote(remoteNoteItem);
            } else if(existingNote.contains(remoteNoteItem.text)){
                // if local note already contains the remote text
                continue;
            } else {
                // Example: local "B" and remote "A" become "A\n\nB", with the remote text first
                // and a blank line between.
                userDatabase.updateNote(remoteNoteItem.date, remoteNoteItem.text + "\n\n" + existingNote);//add new
            }
            changed = true;
        }

        return changed;
    }

    private boolean mergeRemoteBookmarkData(String path){
        // Produces a union: only remote dates that are not bookmarked locally are added, and local
        // bookmarks are never removed.
        List<BookmarkItem> remoteBookmarkList =  XMLBookmarkManager.read(path);
        DailyBreadUserDatabase userDatabase = DailyBreadApplication.getInstance().getUserData();

        boolean changed = false;
        for(BookmarkItem remoteBookmarkItem : remoteBookmarkList){
            if(!userDatabase.isBookmark(remoteBookmarkItem.date)){
                // if no bookmark exists locally
                userDatabase.saveBookmarkItem(remoteBookmarkItem);
                changed = true;
            }
        }
        return changed;
    }

    private boolean mergeRemoteProgressData(String path){
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe and
        // this runs on a background thread. It is lenient by default, so out-of-range fields roll
        // over instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
        List<String> remoteProgressList =  XMLProgressManager.read(path);
        DailyBreadUserDatabase userDatabase = DailyBreadApplication.getInstance().getUserData();

        boolean changed = false;
        for(int i =0; i < remoteProgressList.size(); i++){
            // create date object for each progress item
            Date date = null;
            try {
                // An entry that cannot be parsed is logged and skipped; the remaining entries are
                // still merged.
                date = sdf.parse(remoteProgressList.get(i));
            } catch (ParseException e) {
                Log.e(SYNC, e.toString());
                continue;
            }
            if(date != null){
                // Only dates that are not yet complete locally are saved, so the result is the
                // union of local and remote progress.
                if(!userDatabase.isDailyComplete(date)) {
                    //mark the date from remote file as complete if it is not marked locally
                    userDatabase.saveDailyCompelete(date);
                    changed = true;
                }
            }
        }
        return changed;
    }


    /**
     * overwrite all values of local db with remote file content
     * @param path the local path of the downloaded remote file
     * @return the overall count of notes saved from remote file
     */
    private int overwriteLocalNotesData(String path){
        // The remote list is read before any deletion. If that list is empty, the local notes
        // still end up empty after the wipe below.
        List<NoteItem> remoteNoteList =  XMLNotesManager.read(path);
        DailyBreadUserDatabase userDatabase = DailyBreadApplication.getInstance().getUserData();
        // Every local note is removed first, so local edits made since the last sync are lost on
        // this path.
        userDatabase.deleteAllNotes();
        int addedCount = 0;
        for(NoteItem remoteNoteItem : remoteNoteList){
            // Sums whatever saveNote returns for each item rather than counting the items.
            addedCount += userDatabase.saveNote(remoteNoteItem);
        }
        return addedCount;
    }

    private int overwriteLocalBookmarkData(String path){
        List<BookmarkItem> remoteBookmarkList =  XMLBookmarkManager.read(path);
        DailyBreadUserDatabase userDatabase = DailyBreadApplication.getInstance().getUserData();
        // The wipe makes the remote file the only source of bookmarks; the count sums what
        // saveBookmarkItem returns.
        userDatabase.deleteAllBookmark();

        int addedCount = 0;
        for(BookmarkItem remoteBookmarkItem : remoteBookmarkList){
            addedCount += userDatabase.saveBookmarkItem(remoteBookmarkItem);
        }

        return addedCount;
    }

    private int overwriteLocalProgressData(String path){
        SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);

        List<String> remoteProgressList =  XMLProgressManager.read(path);
        DailyBreadUserDatabase userDatabase = DailyBreadApplication.getInstance().getUserData();
        // Every completed-day record is cleared before the remote entries are replayed.
        userDatabase.deleteAllDailyComlete();

        int addedCount = 0;
        for(int i =0; i < remoteProgressList.size(); i++){
            // add line by line entry from remote file
            Date date = null;
            try {
                date = sdf.parse(remoteProgressList.get(i));
            } catch (ParseException e) {
                Log.e(SYNC, e.toString());
                continue;
            }
            userDatabase.saveDailyCompelete(date);
            // Counts each successfully parsed entry whatever the save does, unlike the notes and
            // bookmark versions, which sum the save results.
            addedCount++;
        }
        return addedCount;
    }

    /**
     * compare the remote file's rev with the rev stored in preferences
     * @param remotePath remote file name
     * @param prefRevKey preference key of the local rev
     * @return REMOTE_NO_CHANGE, REMOTE_CHANGED, REMOTE_ERROR or REMOTE_PATH_NOT_FOUND
     */
    private int isRemoteRevUpdated(String remotePath, String prefRevKey){
        // Without a token the comparison is not attempted, and the caller treats the file as
        // unreachable.
        if(!isTokenExisted()) return REMOTE_ERROR;

        FileMetadata fileMetadata = null;

        //V2
        String remoteRev = "0";
        if(dbxClient != null){
            try {
                // The separator prefix makes a root path, for example "/notes.html". The result is
                // cast to FileMetadata because only files are expected at these names.
                fileMetadata = (FileMetadata)dbxClient.files().getMetadata(File.separator + remotePath);
            } catch (GetMetadataErrorException ex) {
                Log.e(SYNC, ex.toString());
                // A missing file is recognised by the error tag in the exception message. That
                // result lets the tasks upload local data as the first copy.
                if(ex.getMessage().contains("path\":\"not_found")){
                    return REMOTE_PATH_NOT_FOUND;
                } else {
                    return REMOTE_ERROR;
                }
            }catch (DbxException ex) {
                Log.e(SYNC, ex.toString());
                return REMOTE_ERROR;
            }
        }

        // When dbxClient is null no request is made and the comparison below uses the initial
        // value "0".
        if(fileMetadata != null) remoteRev = fileMetadata.getRev();

        // A key that was never written, or was cleared by unLink, reads as the blank default.
        String localRev = DailyBreadApplication.getInstance().getPreferences().
                getString(prefRevKey,"");
        Log.i(SYNC, "Remote Rev vs Local Rev: "+ remoteRev + " vs " + localRev);

        if(remoteRev == null)
            return REMOTE_ERROR;
        // Revs are compared only for equality, so any difference, even an older remote rev, is
        // reported as a change.
        if(localRev.equals(remoteRev))
            return REMOTE_NO_CHANGE; //no change according rev number
        else
            return REMOTE_CHANGED; //data changed
    }

    /**
     *
     * @param filePathName : file path and name to be stored on local phone
     * @param remoteFileName : file name on Dropbox
     * @return the Rev of downloaded file
     */
    private String downloadData(String filePathName, String remoteFileName){
        // Returns null without a token. The result is the rev of the downloaded file, or null if
        // anything in the transfer failed.
        if(!isTokenExisted()) return null;
        File file = new File(filePathName);
        FileOutputStream outputStream = null;

        String returnRev = null;
        try {
            // Opening the stream truncates the cache file, so a failed download can leave it empty
            // or partly written.
            outputStream = new FileOutputStream(file);
            //V2
            FileMetadata fileMetadata = dbxClient.files().download(File.separator + remoteFileName).download(outputStream);
            Log.i(SYNC,"The remote file rev is: " + fileMetadata.getRev() + " size=" + fileMetadata.getSize());
            returnRev = fileMetadata.getRev();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.e(SYNC, "File not found " + ex.getMessage());
        }catch (Exception ex){
            Log.e(SYNC,ex.toString());
        }finally {
            if (outputStream != null) {
                // A failure while closing is ignored; the rev is already decided by then.
                try { outputStream.close(); } catch (IOException ex) {}
            }
        }

        return returnRev;
    }

    /**
     *
     * @param filePathName : local file path and name to be uploaded
     * @param remoteFileName : file name on Dropbox
     * @return Rev string
     */
    private String uploadData(String filePathName, String remoteFileName){
        // Returns the rev Dropbox assigns to the uploaded file, or null on any failure, which
        // callers use to skip saving the rev.
        if(!isTokenExisted()) return null;

        File file = new File(filePathName);
        FileInputStream inputStream = null;

        String returnRev = null;
        try {
            inputStream = new FileInputStream(file);


            //V2
            FileMetadata fileMetadata = dbxClient.files().uploadBuilder(File.separator + remoteFileName)
                    .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            Log.i(SYNC,"The uploaded file rev is: " + fileMetadata.getRev() + " size=" + fileMetadata.getSize());
            returnRev = fileMetadata.getRev();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.e(SYNC, "File not found " + ex.getMessage());
        } catch (Exception ex) {
            Log.e(SYNC,ex.toString());
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException ex) {}
            }
        }

        return returnRev;
    }

    /**
     * Dropbox API v2 sync tasks
     */
    private class DropboxNotesSyncTask extends AsyncTask<Boolean, Void, Void>{

        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes the background write
         * visible on the UI thread, and null or empty means no toast.
         */
        private String syncResult;

        @Override
        protected void onProgressUpdate(Void... values) {
            for(OnSyncFinishedListener noteSyncListener : onSyncFinishedListenerList)
                noteSyncListener.onSyncFinished();
        }

        /**
         * Runs on the UI thread after every return of doInBackground, including early returns, so
         * listeners are always notified. The toast appears only on paths that set a message.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            for(OnSyncFinishedListener noteSyncListener : onSyncFinishedListenerList)
                noteSyncListener.onSyncFinished();

            if(syncResult != null && syncResult.length() != 0)
                Toast.makeText(DailyBreadApplication.getInstance(),syncResult, 4).show();

        }

        /**
         * Worked cases: overwrite=false with a changed remote rev downloads, replaces local notes,
         * then re-uploads. overwrite=true with an unchanged rev skips the download and just
         * uploads. A missing remote file is uploaded whatever the flag. REMOTE_ERROR ends the task
         * with no message.
         */
        @Override
        protected Void doInBackground(Boolean... overwrite) {
            Log.d(SYNC, "enter notes background sync task");
            int checkResult = isRemoteRevUpdated(NOTE_FILE_NAME, LOCAL_NOTES_REV);
            boolean shouldOverwrite = overwrite[0];
            if(checkResult == REMOTE_ERROR){
                return null;
            }

            // A missing remote file joins the overwrite branch because there is nothing to
            // download. The upload below then creates the file.
            if(shouldOverwrite || checkResult == REMOTE_PATH_NOT_FOUND){
                // Inside this branch only REMOTE_CHANGED downloads and merges; the other two codes
                // go straight to the upload.
                if(checkResult == REMOTE_CHANGED) {
                    //remote data changed
                    //download merge the content to local
                    String newRev = downloadData(NOTE_FILE_FULL_PATH, NOTE_FILE_NAME);
                    if(newRev != null) {
                        Log.i(SYNC, "perform merge");
                    } else {
                        // Without the remote file, a merge and upload would overwrite it.
                        return null;
                    }
                    // The merge result is not checked, so the upload runs whether or not local
                    // data changed.
                    mergeRemoteNotesData(NOTE_FILE_FULL_PATH);
                    syncResult = "筆記已同步 ";
                } else {
                    syncResult = "筆記已上存";
                }
                //upload to remote and refresh rev number in preference
                Log.i(SYNC,"upload local to remote dropbox");
                List<NoteItem> allNotes = DailyBreadApplication.getInstance().getUserData().getAllNotes();
                // The merged database replaces the downloaded content in the same cache file,
                // which is then what gets uploaded.
                XMLNotesManager.write(NOTE_FILE_FULL_PATH,allNotes);

                String newRev = uploadData(NOTE_FILE_FULL_PATH, NOTE_FILE_NAME);
                // If the upload fails, the old rev stays stored and the next sync compares against
                // it again.
                if(newRev != null) {
                    DailyBreadApplication.getInstance().getPreferences().setString(LOCAL_NOTES_REV, newRev);
                }
            } else if(checkResult == REMOTE_CHANGED){
                //download file and overwrite local data
                String newRev = downloadData(NOTE_FILE_FULL_PATH, NOTE_FILE_NAME);
                if(newRev != null) {
                    Log.i(SYNC, "perform download and overwrite local");
                    syncResult = "筆記已下載";
                    //the downloaded content is stored into the local NOTE_FILE_FULL_PATH
                    overwriteLocalNotesData(NOTE_FILE_FULL_PATH);

                    //refresh preference of local rev
                    List<NoteItem> allNotes = DailyBreadApplication.getInstance().getUserData().getAllNotes();
                    // The data is written and uploaded again straight after the overwrite, so the
                    // stored rev comes from this upload rather than from the download.
                    XMLNotesManager.write(NOTE_FILE_FULL_PATH,allNotes);

                    newRev = uploadData(NOTE_FILE_FULL_PATH, NOTE_FILE_NAME);
                    if(newRev != null) {
                        DailyBreadApplication.getInstance().getPreferences().setString(LOCAL_NOTES_REV, newRev);
                    }
                }
            } else {
                //remote data not changed
                //no action needed
                Log.i(SYNC,"no action needed");
            }

            // This runs after every non-error path, including "no change". If the metadata call
            // fails, the blank string is what gets stored.
            String lastModTimeStr = "";
            DailyBreadPreferences dailyBreadPreferences = DailyBreadApplication.getInstance().getPreferences();
            try {
                FileMetadata fm = (FileMetadata) dbxClient.files().getMetadata(File.separator + NOTE_FILE_NAME);
                // Uses the server-modified time of the notes file, so it describes the remote file
                // rather than the moment of this sync.
                if(fm != null)
                    lastModTimeStr = fm.getServerModified().toLocaleString();
            } catch (GetMetadataErrorException ex) {
                Log.e(SYNC, ex.toString());
            } catch (DbxException ex) {
                Log.e(SYNC, ex.toString());
            }
            dailyBreadPreferences.setString(SyncManager.SYNC_MOD_TIME, lastModTimeStr);
            Log.d(SYNC,"Last Sync Time: " + lastModTimeStr);

            return null;
        }
    }

    private class DropboxBookmarkSyncTask extends AsyncTask<Boolean, Void, Void>{
        /**
         * Plays the same role as the notes task's message field, but for bookmark syncs.
         */
        private String syncResult;

        @Override
        protected void onProgressUpdate(Void... values) {
            for(OnSyncFinishedListener bookmarkSyncListener : onSyncFinishedListenerList)
                bookmarkSyncListener.onSyncFinished();
        }

        /**
         * Notifies the same listener list as the notes task, so a listener cannot tell which kind
         * of data finished.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            for(OnSyncFinishedListener bookmarkSyncListener : onSyncFinishedListenerList)
                bookmarkSyncListener.onSyncFinished();

            if(syncResult != null && syncResult.length() != 0)
                Toast.makeText(DailyBreadApplication.getInstance(), syncResult, 4).show();

        }

        /**
         * Same decision flow as the notes task, but merging here only adds missing bookmarks, and
         * the rev is kept under the bookmark key.
         */
        @Override
        protected Void doInBackground(Boolean... overwrite) {
            Log.d(SYNC, "enter bookmark sync background task");
            int checkResult = isRemoteRevUpdated(BOOKMARK_FILE_NAME, LOCAL_BOOKMARK_REV);
            boolean shouldOverwrite = overwrite[0];
            if(checkResult == REMOTE_ERROR){
                return null;
            }

            // A missing remote bookmark file, or the overwrite flag, leads to an upload of all
            // local bookmarks.
            if(shouldOverwrite || checkResult == REMOTE_PATH_NOT_FOUND){
                if(checkResult == REMOTE_CHANGED) {
                    //remote data changed
                    //download merge the content to local
                    String newRev = downloadData(BOOKMARK_FILE_FULL_PATH, BOOKMARK_FILE_NAME);
                    if(newRev != null) {
                        Log.i(SYNC, "perform merge");
                    } else {
                        // Without the remote file, a merge and upload would overwrite it.
                        return null;
                    }
                    // Union merge: remote bookmarks are added and none are removed before the
                    // upload.
                    mergeRemoteBookmarkData(BOOKMARK_FILE_FULL_PATH);
                    syncResult = "書籤已同步 ";

                } else {
                    syncResult = "書籤已上存";
                }
                //upload to remote and refresh rev number in preference
                Log.i(SYNC,"upload local to remote dropbox");
                List<BookmarkItem> allBookmarks = DailyBreadApplication.getInstance().getUserData().
                        getAllBookmarkItems();
                XMLBookmarkManager.write(BOOKMARK_FILE_FULL_PATH,allBookmarks);


                // The new rev is saved only when the upload returns one.
                String newRev = uploadData(BOOKMARK_FILE_FULL_PATH, BOOKMARK_FILE_NAME);
                if(newRev != null) {
                    DailyBreadApplication.getInstance().getPreferences().setString(LOCAL_BOOKMARK_REV, newRev);
                }
            } else if(checkResult == REMOTE_CHANGED){
                //download file and overwrite local data
                String newRev = downloadData(BOOKMARK_FILE_FULL_PATH, BOOKMARK_FILE_NAME);
                if(newRev != null) {
                    Log.i(SYNC, "perform download and overwrite local");
                    syncResult = "書籤已下載";
                    //the downloaded bookmark content is stored into the local BOOKMARK_FILE_FULL_PATH
                    overwriteLocalBookmarkData(BOOKMARK_FILE_FULL_PATH);

                    //refresh preference of local rev
                    List<BookmarkItem> allBookmarks = DailyBreadApplication.getInstance().getUserData().
                            getAllBookmarkItems();
                    XMLBookmarkManager.write(BOOKMARK_FILE_FULL_PATH,allBookmarks);

                    newRev = uploadData(BOOKMARK_FILE_FULL_PATH, BOOKMARK_FILE_NAME);
                    if(newRev != null) {
                        DailyBreadApplication.getInstance().getPreferences().setString(LOCAL_BOOKMARK_REV, newRev);
                    }
                }


            } else {
                //remote data not changed
                //no action needed
                Log.i(SYNC,"no action needed");
            }

            // Records the bookmark file's server time under the key shared by all three tasks.
            String lastModTimeStr = "";
            DailyBreadPreferences dailyBreadPreferences = DailyBreadApplication.getInstance().getPreferences();
            try {
                FileMetadata fm = (FileMetadata) dbxClient.files().getMetadata(File.separator + BOOKMARK_FILE_NAME);
                if(fm != null)
                    lastModTimeStr = fm.getServerModified().toLocaleString();
            } catch (GetMetadataErrorException ex) {
                Log.e(SYNC, ex.toString());
            } catch (DbxException ex) {
                Log.e(SYNC, ex.toString());
            }
            dailyBreadPreferences.setString(SyncManager.SYNC_MOD_TIME, lastModTimeStr);
            Log.d(SYNC,"Last Sync Time: " + lastModTimeStr);

            return null;
        }
    }

    private class DropboxProgressSyncTask extends AsyncTask<Boolean, Void, Void>{
        /**
         * Plays the same role as the notes task's message field, but for progress syncs.
         */
        private String syncResult;

        @Override
        protected void onProgressUpdate(Void... values) {
            for(OnSyncFinishedListener progressSyncListener : onSyncFinishedListenerList)
                progressSyncListener.onSyncFinished();
        }

        /**
         * The same listener list is notified as for notes and bookmarks.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            for(OnSyncFinishedListener progressSyncListener : onSyncFinishedListenerList)
                progressSyncListener.onSyncFinished();

            if(syncResult != null && syncResult.length() != 0)
                Toast.makeText(DailyBreadApplication.getInstance(), syncResult, 4).show();

        }

        /**
         * Same decision flow as the notes task, applied to completed-day records under the
         * progress rev key.
         */
        @Override
        protected Void doInBackground(Boolean... overwrite) {

            Log.d(SYNC, "enter progress sync background task");
            int checkResult = isRemoteRevUpdated(PROGRESS_FILE_NAME, LOCAL_PROGRESS_REV);
            boolean shouldOverwrite = overwrite[0];
            if(checkResult == REMOTE_ERROR){
                return null;
            }

            // A missing remote progress file, or the overwrite flag, leads to an upload of every
            // completed day.
            if(shouldOverwrite || checkResult == REMOTE_PATH_NOT_FOUND){
                if(checkResult == REMOTE_CHANGED) {
                    //remote data changed
                    //download merge the content to local
                    String newRev = downloadData(PROGRESS_FILE_FULL_PATH, PROGRESS_FILE_NAME);
                    if(newRev != null) {
                        Log.i(SYNC, "perform merge");
                    } else {
                        // Without the remote file, a merge and upload would overwrite it.
                        return null;
                    }
                    // Only dates not already complete locally are added before the upload.
                    mergeRemoteProgressData(PROGRESS_FILE_FULL_PATH);
                    syncResult = "進度已同步 ";

                } else {
                    syncResult = "進度已上存";
                }
                //upload to remote and refresh rev number in preference
                Log.i(SYNC,"upload local to remote dropbox");
                List<String> allProgress = DailyBreadApplication.getInstance().getUserData().
                        getAllDailyComplete();
                XMLProgressManager.write(PROGRESS_FILE_FULL_PATH,allProgress);

                // The progress rev is updated only on a successful upload.
                String newRev = uploadData(PROGRESS_FILE_FULL_PATH, PROGRESS_FILE_NAME);
                if(newRev != null) {
                    DailyBreadApplication.getInstance().getPreferences().setString(LOCAL_PROGRESS_REV, newRev);
                }
            } else if(checkResult == REMOTE_CHANGED){
                //download file and overwrite local data
                String newRev = downloadData(PROGRESS_FILE_FULL_PATH, PROGRESS_FILE_NAME);
                if(newRev != null) {
                    Log.i(SYNC, "perform download and overwrite local");
                    syncResult = "進度已下載";

                    //the downloaded progress content is stored into the local PROGRESS_FILE_FULL_PATH
                    overwriteLocalProgressData(PROGRESS_FILE_FULL_PATH);

                    //refresh preference of local rev
                    List<String> allProgress = DailyBreadApplication.getInstance().getUserData().
                            getAllDailyComplete();
                    XMLProgressManager.write(PROGRESS_FILE_FULL_PATH,allProgress);

                    newRev = uploadData(PROGRESS_FILE_FULL_PATH, PROGRESS_FILE_NAME);
                    if(newRev != null) {
                        DailyBreadApplication.getInstance().getPreferences().setString(LOCAL_PROGRESS_REV, newRev);
                    }
                }


            } else {
                //remote data not changed
                //no action needed
                Log.i(SYNC,"no action needed");
            }

            // Stores the progress file's server-modified time, or the blank string if the lookup
            // fails.
            String lastModTimeStr = "";
            DailyBreadPreferences dailyBreadPreferences = DailyBreadApplication.getInstance().getPreferences();
            try {

                FileMetadata fm = (FileMetadata) dbxClient.files().getMetadata(File.separator + PROGRESS_FILE_NAME);
                if(fm != null)
                    lastModTimeStr = fm.getServerModified().toLocaleString();

            } catch (GetMetadataErrorException ex) {
                Log.e(SYNC, ex.toString());
            } catch (DbxException ex) {
                Log.e(SYNC, ex.toString());
            }
            dailyBreadPreferences.setString(SyncManager.SYNC_MOD_TIME, lastModTimeStr);
            Log.d(SYNC,"Last Sync Time: " + lastModTimeStr);
            return null;
        }
    }

}
