package com.obratix.sirinebulanramadhan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A service that owns the in-memory audio cache. It persists the cache through AudioCacheSaver,
 * reloads it through AudioCacheLoader, and drives FileDownloader. Each result goes out as an
 * AudioCache broadcast. As an AudioCacheHandle it forwards to whichever cache is currently loaded.
 */
public class AudioCacheService extends Service implements AudioCacheHandle {

    /**
     * The current loaded audio cache object
     */
    private AudioCacheHandle cache = new AudioCacheMap();

    /**
     * The last audio cache file name that was loaded
     */
    private String loadedFileName = "";

    /**
     * The audio cache file name that was pending to be loaded
     */
    private String pendingFileName = "";

    /**
     * Flag indicates if load operation is still running
     */
    private boolean loading;

    /**
     * The last audio cache file name to be loaded
     */
    private String loadingFileName;

    /**
     * The loader broadcast receiver
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Flag indicates if save operation is still running
     */
    private boolean saving;

    /**
     * The last audio cache file name to be saved
     */
    private String savingFileName;

    /**
     * The saver broadcast receiver
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The downloader broadcast receiver
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The cache listener
     */
    private CacheListener listener;

    /**
     * The broadcast handler
     */
    private final Handler handler = new Handler();

    /**
     * Mirrors FileDownloader events onto cache item states and re-broadcasts them under AudioCache
     * actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.obratix.sirinebulanramadhan.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                //download progress is being broadcasted
                String from = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI");
                // Only URIs this cache contains are handled. Broadcasts for other downloads go to
                // other listeners and are not taken over here.
                if(from == null || from.length() <= 0
                        || !cache.contains(from))
                    return;//not what we are looking for, ignore silently!
                String to = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.TO_PATH");
                cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                localBroadcast(
                    "com.obratix.sirinebulanramadhan.AudioCache.broadcast.DOWNLOADING",
                    from, to);
            }
            if("com.obratix.sirinebulanramadhan.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                //download complete is being broadcasted
                String from = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI");
                if(from == null || from.length() <= 0
                        || !cache.contains(from))
                    return;//not what we are looking for, ignore silently!
                String to = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.TO_PATH");
                // The downloaded flag is set before the status. Anything that reacts to the
                // DOWNLOADED status change then already sees isDownloaded as true.
                cache.setDownloaded(from, true);
                cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", false);
                localBroadcast(
                    "com.obratix.sirinebulanramadhan.AudioCache.broadcast.DOWNLOADED",
                    from, to, autoPlay);
            }
            else
            if("com.obratix.sirinebulanramadhan.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                //download cancelled is being broadcasted
                String from = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI");
                if(from == null || from.length() <= 0
                    || !cache.contains(from))
                    return;//not what we are looking for, ignore silently!
                cache.setStatus(from, CacheItem.CacheState.CANCELLED);
            }else
            if("com.obratix.sirinebulanramadhan.FileDownloader.broadcast.ERROR".equals(action))
            {
                //error broadcast is being broadcasted. let's intercept
                //it and send our own
                String from = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI");
                if(from == null || from.length() <= 0
                        || !cache.contains(from))
                    return;//not what we are looking for, ignore silently!
                cache.setStatus(from, CacheItem.CacheState.ERROR);
                String errorInfo = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE");
                if(errorInfo != null && errorInfo.length() > 0)
                {
                    // The downloader's message is forwarded in the FILE extra. The delete failure
                    // instead uses ERROR_MESSAGE, so ERROR receivers must read both.
                    localBroadcast(
                        "com.obratix.sirinebulanramadhan.AudioCache.broadcast.ERROR",
                        errorInfo);
                }
                else
                {
                    // Without a message, the generic error is sent with an empty FILE extra.
                    sendErrorBroadcast();
                }
            }
        }
    }

    /**
     * Ends a save started by startSave and then starts any load that switchCache left pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.obratix.sirinebulanramadhan.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                //cache saved to file event is being broadcasted
                String fileName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FILENAME");

                // Only the reply for the file currently being saved counts. Replies for an older
                // or replaced save are dropped, so they cannot clear the flags of the running one.
                if(fileName != null && fileName.equals(savingFileName))
                {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.obratix.sirinebulanramadhan.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.obratix.sirinebulanramadhan.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";

                    // A pending switch continues whether the save succeeded, was cancelled or
                    // failed. Otherwise switchCache would never reach the requested file after a
                    // failed save.
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        //load the pending cache
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }//not what we are looking for, ignore silently...
            }
            else
            if("com.obratix.sirinebulanramadhan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                //cache saver cancelled event is being broadcasted
                String fileName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName))
                {
                    sendCancelledBroadcast(fileName);
                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        //load the pending cache
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }//not what we are looking for, ignore silently...
            }
            else
            if("com.obratix.sirinebulanramadhan.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                //error broadcast is being broadcasted. let's intercept
                //it and send our own
                String fileName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName))
                {
                    sendErrorBroadcast();
                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        //load the pending cache
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }//not what we are looking for, ignore silently...
            }

        }
    }

    /**
     * Installs a cache loaded by startLoad, or reports why no cache was installed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.obratix.sirinebulanramadhan.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                //cache loaded to memory event is being broadcasted
                String fileName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    loadedFileName = fileName;
                    // The parcelled cache replaces the in-memory object. The previous object's
                    // listener is not carried over, so it is attached again below. Every cache
                    // this service holds must be an AudioCacheMap, because startSave casts it back
                    // to parcel it.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.obratix.sirinebulanramadhan.extra.AUDIO_CACHE");

                    // If the loaded file was also the pending one, the switch is complete and
                    // nothing is left to load.
                    if(fileName.equals(pendingFileName))
                        pendingFileName = "";//already loaded

                    //we want to tap into the onStatusChanged function of the CacheListener
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState status)
                        {
                            sendStatusBroadcast(
                                fromUri, status);
                            if(listener != null)
                                listener.onStatusChanged(fromUri, status);
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.obratix.sirinebulanramadhan.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.obratix.sirinebulanramadhan.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }//else not what we are looking for, ignore silently...
            }
            else
            if("com.obratix.sirinebulanramadhan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                //cache loader cancelled event is being broadcasted
                String fileName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FILENAME");

                // On a cancelled or failed load, the current cache and loadedFileName stay as they
                // were.
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    sendCancelledBroadcast(fileName);
                    loading = false;
                    loadingFileName = "";
                }//not what we are looking for, ignore silently...
            }
            else
            if("com.obratix.sirinebulanramadhan.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                //error broadcast is being broadcasted. let's intercept
                //it and send our own
                String fileName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FILENAME");

                if(fileName != null && fileName.equals(loadingFileName))
                {
                    sendErrorBroadcast();
                    loading = false;
                    loadingFileName = "";
                }//not what we are looking for, ignore silently...
            }

        }
    }

    /**
     * Start the cache saver service. This is where the audio cache is persisted to a file
     * @param file The file name to save audio cache
     */
    private void startSave(String file)
    {
        if(file == null || file.length() <= 0)
            return;//invalid file name given
        if(cache == null)
            return;//nothing to save
        // A repeated request for the same file is dropped. A request for a different file replaces
        // savingFileName, so the earlier save's reply is then ignored.
        if(file.equals(savingFileName))
            return;//already saving
        Intent intent = new Intent(
            this, AudioCacheSaver.class);

        intent.putExtra("com.obratix.sirinebulanramadhan.extra.AUDIO_CACHE",
            (AudioCacheMap) cache);

        intent.putExtra("com.obratix.sirinebulanramadhan.extra.FILENAME", file);
        saving = true;
        savingFileName = file;

        //start the service...
        startService(intent);
    }

    /**
     * The forwarding methods below treat a null cache, which only happens after onDestroy, as
     * empty and return "", NONE or the empty item.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getAudioCacheDir() {
        return cache != null ? cache.getAudioCacheDir() : "";
    }

    @Override
    public final void setListener(CacheListener listener) { this.listener = listener; }

    @Override
    public final void setSize(String fromUri, int size) {
        if(cache != null) cache.setSize(fromUri, size);
    }

    @Override
    public final void setSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        if(cache != null) cache.setSizeAndStatus(fromUri, size, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if(cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if(cache != null) cache.setPath(fromUri, path);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if(cache != null) cache.setDownloaded(fromUri, downloaded);
    }

    @Override
    public final boolean contains(String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return cache != null && cache.isDownloaded(fromUri);
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    /**
     * Begin the cache loading operation
     * @param fileName the cache file name to load
     */
    final void startLoad(String fileName)
    {
        if(fileName == null || fileName.length() <= 0)
            return;//invalid file name given
        if(cache == null)
            return;//no cache to load into
        // A second request for the file already being loaded does not start another loader.
        if(fileName.equals(loadingFileName))
            return;//already loading
        Intent intent = new Intent(
                this, AudioCacheLoader.class);

        intent.putExtra("com.obratix.sirinebulanramadhan.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;

        //start the service...
        startService(intent);
        // Cleared after starting, so a later save reply does not load this file again.
        if(fileName.equals(pendingFileName))
            pendingFileName = "";//already loading
    }

    /**
     * Switch between audio cache files. The currently loaded
     * cache is saved first, then the requested file is loaded
     * @param file The file name
     */
    public final void switchCache(String file)
    {
        // file must not be null. An empty name is ignored.
        if(file.length() <= 0)
            return;//invalid file name provided
        // With nothing loaded yet there is nothing to save, so loading starts straight away.
        if(loadedFileName == null || loadedFileName.length() == 0)
        {
            //we only have to call AudioCacheLoader
            startLoad(file);
        }
        else if(!file.equals(loadedFileName))
        {
            //persist the loaded cache to file...
            //call AudioCacheSaver to do this job
            pendingFileName = file;
            // The load of file starts from the saver receiver once this save reports SAVED,
            // CANCELLED or ERROR.
            startSave(loadedFileName);
        }
        else
        {
            //same file already loaded, drop the pending request
            pendingFileName = "";
        }
    }

    public final void cancel(String fromUri)
    {
        if(cache == null)
            return;//no, just return

        if(fromUri == null || fromUri.length() <= 0)
            return;

        //only a running download is cancelled, a queued one is left alone
        CacheItem.CacheState state = cache.getStatus(fromUri);
        if(state == CacheItem.CacheState.QUEUED)
        {
        }
        else if(state == CacheItem.CacheState.DOWNLOADING)
        {
            // An explicit intent to FileDownloader carrying the CANCEL action. The downloader
            // matches the download by FROM_URI.
            Intent intent = new Intent(
                "com.obratix.sirinebulanramadhan.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    final void sendStatusBroadcast(String fromUri, CacheItem.CacheState status)
    {
        //prepare broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.obratix.sirinebulanramadhan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status travels as the enum name. Receivers turn it back with CacheState.valueOf, so
        // renaming a constant changes the broadcast.
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.STATUS", status.name());
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.FILE", fromUri);

        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast telling that loading or saving a cache file was cancelled
     * @param filename the cache file name
     */
    final void sendCancelledBroadcast(String filename)
    {
        //prepare broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.obratix.sirinebulanramadhan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obratix.sirinebulanramadhan.extra.FILENAME", filename);

        sendBroadcast(intent);
    }

    final void sendErrorBroadcast()
    {
        //prepare broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.obratix.sirinebulanramadhan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // An empty string rather than no extra, so receivers reading FILE get "" and not null.
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.FILE", "");

        sendBroadcast(intent);
    }

    public final boolean delete(String fromUri)
    {
        if(cache == null)
            return false;
        if(fromUri == null || fromUri.length() <= 0)
            return false;
        if(!CachePrefs.isEnabled())
            return false;//caching is disabled
        if(!cache.isDownloaded(fromUri))
            return false;//nothing downloaded to delete
        String filePath = cache.getFilePath(fromUri);
        if(filePath != null && filePath.length() > 0)
        {
            //delete that file
            final String path = filePath;
            final String file = fromUri;

            // If the file is already missing, only the flags are reset, and no DELETED broadcast
            // is sent.
            if((new File(filePath)).exists())
            {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean deleted) {
                        if (deleted) {
                            //send deleted broadcast
                            cache.setDownloaded(file, false);
                            cache.setStatus(file, CacheItem.CacheState.READY);
                            // The downloaded flag and READY status are set before DELETED goes
                            // out, so receivers of it see the item as no longer cached.
                            localBroadcast(
                                "com.obratix.sirinebulanramadhan.AudioCache.broadcast.DELETED",
                                file, path);
                        }else
                        {
                            //somehow unable to delete the file
                            //show informative message to end user!
                            String message = getString(R.string.unable_to_delete_file, path);
                            Intent intent = new Intent();
                            intent.setAction("com.obratix.sirinebulanramadhan.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.obratix.sirinebulanramadhan.extra.FILE", file);
                            sendBroadcast(intent);
                        }
                    }
                });
                task.execute(filePath);
            }else
            {
                cache.setDownloaded(file, false);
                cache.setStatus(file, CacheItem.CacheState.READY);
            }
        }
        // True means the delete was handled or started, not that the file is gone yet. The outcome
        // arrives later as a DELETED or ERROR broadcast. It is also true when no path is stored.
        return true;
    }

    /**
     * Sends a broadcast with the download source and local path
     * @param fromUri the file download source URI
     * @param toFile the local file path
     * @param autoPlay boolean indicating caller wants to broadcast play parameter or not
     */
    final void localBroadcast(String action, final String fromUri, final String toFile, final boolean autoPlay)
    {
        //prepare broadcast intent
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", fromUri);
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.TO_PATH", toFile);
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", autoPlay);

        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the download source and local path
     * @param fromUri the file download source URI
     * @param toFile the local file path
     */
    final void localBroadcast(String action, final String fromUri, final String toFile)
    {
        //prepare broadcast intent
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", fromUri);
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.TO_PATH", toFile);

        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast carrying an error message in the file extra
     */
    final void localBroadcast(String action, final String errorInfo)
    {
        //prepare broadcast intent
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obratix.sirinebulanramadhan.extra.FILE", errorInfo);

        sendBroadcast(intent);
    }

    /**
     * Start the audio cache file downloader
     * @param fromUri The online audio cache server file uri
     * @param overwrite Flag indicating download operation is to overwrite existing file
     * (if exist and the file is considered downloaded)
     * @param autoPlay Flag indicating to send autoPlay hints(true) or some other party
     *  don't bother about this feature
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay)
    {
        if(cache == null)
            return false;
        if(fromUri == null || fromUri.length() <= 0)
            return false;
        // When the file is flagged downloaded but missing on disk, execution falls through and
        // downloads it again.
        if(!overwrite && cache.isDownloaded(fromUri))
        {
            //ensure the file actually exist first
            String localPath = cache.getFilePath(fromUri);
            File file = new File(localPath);
            if(file.exists())
            {
                //ensure the status
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                //notify caller that file already downloaded if overwrite are not checked
                localBroadcast(
                    "com.obratix.sirinebulanramadhan.AudioCache.broadcast.ALREADY_IN_CACHE",
                    fromUri, localPath, autoPlay);
                // The caller is told through ALREADY_IN_CACHE instead of a DOWNLOADED broadcast,
                // and no download is started.
                return true;
            }
        }
        // With caching disabled nothing is queued and the status is left unchanged.
        if(CachePrefs.isEnabled())
        {
            // QUEUED is set before the downloader starts. cancel leaves QUEUED items alone, so an
            // item can only be cancelled once the downloader reports DOWNLOADING.
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            String audioCacheDir = cache.getAudioCacheDir();
            //create cache directory
            (new File(audioCacheDir)).mkdirs();
            String genPath = cache.generatePath(fromUri);
            cache.setPath(fromUri, genPath);
            //start the FileDownloader service
            Intent downloaderIntent =
                new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", fromUri);
            // The path is read back from the cache after setPath, so TO_PATH is exactly what the
            // cache records for this URI.
            downloaderIntent.putExtra("com.obratix.sirinebulanramadhan.extra.TO_PATH", cache.getFilePath(fromUri));

            downloaderIntent.putExtra("com.obratix.sirinebulanramadhan.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", autoPlay);
            downloaderIntent.putExtra("com.obratix.sirinebulanramadhan.extra.OVERWRITE", overwrite);
            ArrayList<String> unacceptMimes = new ArrayList<> ();
            unacceptMimes.add("text/html");
            downloaderIntent.putStringArrayListExtra(
                "com.obratix.sirinebulanramadhan.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptMimes);

            startService(downloaderIntent);
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients reach this service's AudioCacheHandle methods through the binder.
        return new ServiceBinder<> (this);
    }

    @Override
    public void onCreate() {
        // A cache that is still the static DEFAULT_INSTANCE is replaced. The listener and later
        // edits then go to an object owned by this service.
        if(cache == null || cache == AudioCacheMap.DEFAULT_INSTANCE)
            cache = new AudioCacheMap();
        //we want to tap into the onStatusChanged function of the CacheListener
        cache.setListener(new CacheListener()
        {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status)
            {
                sendStatusBroadcast(
                    fromUri, status);
                if(listener != null)
                    listener.onStatusChanged(fromUri, status);
            }
        });

        // The null checks keep each receiver from being registered twice. onDestroy unregisters
        // them and sets them back to null.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obratix.sirinebulanramadhan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obratix.sirinebulanramadhan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obratix.sirinebulanramadhan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obratix.sirinebulanramadhan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                registerAppReceiver(
                    downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obratix.sirinebulanramadhan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obratix.sirinebulanramadhan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obratix.sirinebulanramadhan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                registerAppReceiver(
                    saverReceiver, filter);
                // The flags are reset together with registration, so no earlier state survives
                // into the new receiver.
                saving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obratix.sirinebulanramadhan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obratix.sirinebulanramadhan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obratix.sirinebulanramadhan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                registerAppReceiver(
                    loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver that only accepts broadcasts from within this application
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 the NOT_EXPORTED flag keeps broadcasts from other apps out of these
        // receivers. Apps targeting API 34 must pass an exported flag. Older versions only have
        // the two-argument call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        //unregister everything that was registered
        if(downloaderReceiver != null)
        {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        //persist the loaded cache to its file
        startSave(loadedFileName);
        // The listener is cleared so late status changes on the old cache do not call back into
        // the destroyed service.
        if(cache != null)
            cache.setListener(null);
        // After this, every AudioCacheHandle method returns its empty default, and startSave and
        // startLoad do nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action. Returning START_NOT_STICKY means the system
        // does not restart the service with a null intent.
        final String action = intent.getAction();

        if(action.equals("com.obratix.sirinebulanramadhan.AudioCache.action.START"))
        {
            //service bootstrap, nothing more to do after onCreate
        }else if(action.equals("com.obratix.sirinebulanramadhan.AudioCache.action.SAVE_CACHE"))
        {
            //save audio cache to file
            String localCacheFile = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FILENAME");
            if(localCacheFile == null || localCacheFile.length() == 0)
                localCacheFile = "com.obratix.sirinebulanramadhan_cache.dat";
            startSave(localCacheFile);
        }else if(action.equals("com.obratix.sirinebulanramadhan.AudioCache.action.LOAD_CACHE"))
        {
            //load audio cache from file
            String localCacheFile = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FILENAME");
            if(localCacheFile == null || localCacheFile.length() == 0)
                localCacheFile = "com.obratix.sirinebulanramadhan_cache.dat";
            startLoad(localCacheFile);
        }else if(action.equals("com.obratix.sirinebulanramadhan.AudioCache.action.SET_ITEM"))
        {
            //nothing to do
        }else if(action.equals("com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obratix.sirinebulanramadhan.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", false);

            startDownload(fromUri, overwrite, autoPlay);
        }
        else if(action.equals("com.obratix.sirinebulanramadhan.AudioCache.action.DELETE"))
        {
            delete(intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
