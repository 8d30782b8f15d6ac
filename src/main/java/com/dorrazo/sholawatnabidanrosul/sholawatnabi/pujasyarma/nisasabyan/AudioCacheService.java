/*
 * Keeps an in-memory audio cache map inside an Android service and coordinates three helper
 * services through intents and broadcasts: a loader that reads the map from a file, a saver that
 * writes it back, and a downloader that fetches audio into the cache directory. Requests arrive
 * either as onStartCommand actions or as direct calls through the binder. Each helper is started
 * with startService, and its outcome comes back as a broadcast handled by one of three inner
 * receivers, which onCreate registers and onDestroy unregisters. The receivers update shared state
 * (the current map, the loading and saving filenames, and a pending filename) and then re-announce
 * each result as this service's own broadcast. Switching cache files is sequenced: the loaded file
 * is saved first, and the new file is loaded only once that save ends.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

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
 * Service managing the audio cache, loading it from disk with {@link AudioCacheLoader}, saving it
 * with {@link AudioCacheSaver}.
 *<p>
 * You can make use of {@link ServiceBinder} to bind this service from your activity.
 *</p>
 */
public class AudioCacheService extends Service implements CacheHandle {
    /**
     * The map that every pass-through method delegates to. A successful load replaces it
     * wholesale, and onDestroy sets it to null, which is why each accessor checks for null.
     */
    private CacheHandle cache;
    /**
     * External listener. It receives each status change after this service has broadcast that
     * change.
     */
    private CacheHandle.StatusListener listener;

    /**
     * A receiver that is not null is registered. onCreate registers only null receivers, and
     * onDestroy unregisters each one and nulls it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * File the loader was last asked to read. Loader broadcasts are acted on only when their
     * FILENAME extra equals this value, so replies about other files are ignored. It is reset to
     * "" after any outcome.
     */
    private String loadingFilename;
    /**
     * File the saver was last asked to write. Saver replies are matched against it the same way,
     * and startSave refuses to start a second save of the same name while it is set.
     */
    private String savingFilename;

    /**
     * File the current map came from. It stays empty until a load succeeds. requestCache compares
     * against it, and onDestroy saves the map back to it.
     */
    private String loadedFilename = "";
    /**
     * File to load once the running save finishes. It is cleared when that load starts or when its
     * result arrives.
     */
    private String pendingFilename = "";

    private final Handler handler = new Handler();

    private boolean loading;
    private boolean saving;

    /**
     * Starts with an empty map so the accessors work before onCreate. onCreate replaces the map
     * only if it is null or the shared EMPTY instance.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    /**
     * Handles the saver's three outcomes, and each one ends the same way: relay the result, clear
     * the saving state, then start any pending load. This is where a load deferred by requestCache
     * actually begins, so a file switch completes even when the save is cancelled or fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME");
                // A reply for a file other than the one being saved is dropped. For example, a
                // late SAVED for "a.dat" does nothing while savingFilename is "b.dat".
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFilename = "";
                    // startLoad already clears pendingFilename when it starts that file. Resetting
                    // it again here also drops a pending name that startLoad refused, such as one
                    // that is already loading.
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Saver errors are relayed without the file name, through the variant that
                    // sends an empty FILE extra.
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    };

    /**
     * Handles the loader's outcomes. Only LOADED changes the cache. CANCELLED and ERROR leave the
     * previous map and loadedFilename as they were, and only relay the outcome.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The loader returns the whole map as a Parcelable extra, and it replaces the
                    // current map. The new object carries none of this service's wiring, so the
                    // following lines attach the same forwarding listener that onCreate installs.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUDIO_CACHE");
                    // If the file just loaded was also queued as pending, that entry is dropped so
                    // the next finished save does not load it a second time.
                    if(filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    cache.setListener(new CacheHandle.StatusListener() {
                        @Override
                        public void onStatusChanged(String filePath, CacheItem.CacheState state) {
                            broadcastStatus(filePath, state);
                            if(listener != null) {
                                listener.onStatusChanged(filePath, state);
                            }
                        }
                    });
                    // Loaded is announced only after the listener is attached and the new map is
                    // in place, so clients reacting to it query the new data.
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into item status changes, but only for source URIs the current
     * map already contains. Broadcasts for empty or unknown URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // DOWNLOADING is tested in its own if, separate from the chain below. The actions are
            // distinct strings, so at most one branch runs per intent.
            if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromPath = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI");

                if(fromPath != null && fromPath.length() > 0 && cache.contains(fromPath)) {
                    final String toPath = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TO_PATH");

                    // Setting the status fires the map's listener, which sends a STATUS_CHANGE
                    // broadcast. The explicit DOWNLOADING relay that follows also carries the
                    // target path.
                    cache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromPath, toPath);
                }
            }

            if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromPath = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI");

                if(fromPath != null && fromPath.length() > 0 && cache.contains(fromPath)) {
                    final String toPath = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TO_PATH");

                    // The item is marked cached before its status becomes DOWNLOADED. Anything
                    // reacting to the status change therefore already sees isCached return true.
                    cache.setCached(fromPath,true);
                    cache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADED);

                    // The autoplay flag set by download() travels through the downloader's intent
                    // and is echoed back here.
                    final boolean play = intent.getBooleanExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromPath, toPath, play);
                }
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromPath = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI");

                if(fromPath != null && fromPath.length() > 0 && cache.contains(fromPath)) {
                    // A cancelled download is reported only through the status change. No separate
                    // cancelled broadcast is sent.
                    cache.setStatus(fromPath, CacheItem.CacheState.CANCELLED);
                }
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromPath = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI");

                if(fromPath != null && fromPath.length() > 0 && cache.contains(fromPath)) {
                    cache.setStatus(fromPath, CacheItem.CacheState.ERROR);

                    final String errorMsg = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded when present. Otherwise the generic
                    // error with an empty FILE extra is sent.
                    if(errorMsg != null && errorMsg.length() > 0) {
                        broadcastError(errorMsg);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, which lets clients call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Does nothing for an empty name or a missing map, or when the same file is already being
     * saved. For example, two SAVE_CACHE requests for "x.dat" before SAVED arrives start one save.
     * The map goes into the intent as a Parcelable, so the saver gets its state at this moment.
     */
    private void startSave(final String filename) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The cache itself is handed to the saver service
            saveIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUDIO_CACHE", ((AudioCacheMap)cache));
            saveIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME", filename);
            saving = true;
            savingFilename = filename;
            startService(saveIntent);
        }
    }

    @Override
    public void onCreate() {
        // The map may already exist from the constructor. A null map or the shared EMPTY one is
        // replaced so that setListener is not called on it.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Hook up its broadcast events
        cache.setListener(new CacheHandle.StatusListener() {
            @Override
            public void onStatusChanged(String filePath, CacheItem.CacheState state) {
                broadcastStatus(filePath, state);
                if (listener != null) {
                    listener.onStatusChanged(filePath, state);
                }
            }
        });

        // The checks against null keep a receiver from being registered twice.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Saving and loading state is reset when the receivers are registered, so an
                // earlier name cannot block a new request.
                saving = false;
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * On API 33 and later, receivers are registered with RECEIVER_NOT_EXPORTED, so only broadcasts
     * from within the app reach them. Older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so late helper replies cannot change state during
     * teardown. savingFilename is reset before startSave, so its same-file check cannot block the
     * final save of loadedFilename. If nothing was ever loaded, that name is empty and startSave
     * does nothing. The save happens before the map is nulled because startSave needs it.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        startSave(loadedFilename);

        // The listener is detached so the map, which may still be parcelled to the saver, no
        // longer calls back into this destroyed service.
        if(cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent ownIntent, int flags, int startId) {
        // Dispatches on the intent's action. START and SET_ITEM do no work here beyond making sure
        // the service is running.
        final String action = ownIntent.getAction();

        if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.START".equals(action)) {
        } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.SAVE_CACHE".equals(action)) {
            // Save the cache to disk
            String filename = ownIntent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to the default cache file name, and
            // loading below does the same.
            if(filename == null || filename.length() == 0) {
                filename = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan_cache.dat";
            }
            startSave(filename);
        } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.LOAD_CACHE".equals(action)) {
            // Load the cache from disk
            String filename = ownIntent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                filename = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan_cache.dat";
            }

            // This starts a load directly without saving the current map first, unlike
            // requestCache.
            startLoad(filename);
        } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.SET_ITEM".equals(action)) {
        } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD".equals(action)) {
            final String fromPath = ownIntent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI");
            final boolean overwrite = ownIntent.getBooleanExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.OVERWRITE", false);
            final boolean autoplay = ownIntent.getBooleanExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", false);

            download(fromPath, overwrite, autoplay);
        } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE".equals(action)) {
            final String filePath = ownIntent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI");
            deleteItem(filePath);
        }

        // START_NOT_STICKY means the system will not recreate the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    /**
     * Does nothing for an empty name or a missing map, or when that file is already loading. When
     * it does start the loader and the file was pending, it clears pendingFilename.
     */
    final void startLoad(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(loadIntent);

            if(filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Loads the given cache file; a loaded cache for another file is saved first.
     */
    public final void requestCache(final String filename) {
        // The name must not be null, and an empty name does nothing. If no file is loaded yet, the
        // load starts at once. If another file is loaded, the current map is saved first and the
        // new name waits in pendingFilename. For example, with "a.dat" loaded,
        // requestCache("b.dat") saves "a.dat", and the saver receiver then loads "b.dat". Asking
        // for the file already loaded cancels any pending switch.
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                startLoad(filename);
            } else if(!filename.equals(loadedFilename)) {
                pendingFilename = filename;
                startSave(loadedFilename);
            } else {
                pendingFilename = "";
            }
        }
    }

    /*
     * Simple pass through to AudioCacheMap
     */
    @Override
    public final CacheItem getItem(String filePath) {
        // Each pass-through returns a neutral value when the map is null (an empty item, "", false
        // or NONE), so callers after onDestroy get no exception.
        return cache != null ? cache.getItem(filePath) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheHandle.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String filePath, int progress) {
        if(cache != null) cache.setProgress(filePath, progress);
    }

    @Override
    public final void setProgressStatus(String filePath, int progress, CacheItem.CacheState status) {
        if(cache != null) cache.setProgressStatus(filePath, progress, status);
    }

    @Override
    public final void setStatus(String filePath, CacheItem.CacheState status) {
        if(cache != null) cache.setStatus(filePath, status);
    }

    @Override
    public final void setFilePath(String filePath, String filePath2) {
        if(cache != null) cache.setFilePath(filePath, filePath2);
    }

    @Override
    public final void setCached(String filePath, boolean cached) {
        if(cache != null) cache.setCached(filePath, cached);
    }

    @Override
    public final boolean contains(String filePath) {
        return cache != null ? cache.contains(filePath) : false;
    }

    @Override
    public final boolean isCached(String filePath) {
        return cache != null ? cache.isCached(filePath) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String filePath) {
        return cache != null ? cache.getStatus(filePath) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String filePath) {
        return cache != null ? cache.getFilePath(filePath) : "";
    }

    @Override
    public final String getTempPath(String filePath) {
        return cache != null ? cache.getTempPath(filePath) : "";
    }

    @Override
    public final String makeFilePath(String filePath) {
        return cache != null ? cache.makeFilePath(filePath) : "";
    }

    /**
     * Returns true when a cached copy already exists on disk or a download was started. It returns
     * false for a missing map, an empty URI, or caching turned off. If an item is marked cached
     * but its file has vanished, the method falls through and downloads again. The overwrite flag
     * skips the cached check entirely.
     */
    public final boolean download(final String fromPath, final boolean overwrite, final boolean autoplay) {
        if(cache != null && fromPath != null && fromPath.length() > 0) {
            if(!overwrite && cache.isCached(fromPath)) {
                String existingFilePath = cache.getFilePath(fromPath);
                File file = new File(existingFilePath);
                if (file.exists()) {
                    // The existing file is reused. Its path goes out as TO_PATH in the
                    // already-in-cache broadcast together with the autoplay flag.
                    cache.setStatus(fromPath, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromPath, existingFilePath, autoplay);
                    return true;
                }
            }

            if(CacheSettings.isCacheEnabled()) {
                // QUEUED is set before the downloader starts, so clients see the item waiting
                // until the downloader's DOWNLOADING broadcast arrives.
                cache.setStatus(fromPath, CacheItem.CacheState.QUEUED);

                File cacheDir = new File(cache.getCacheDirPath());
                // Creates the cache directory if it does not exist yet. The result of mkdirs is
                // ignored.
                cacheDir.mkdirs();

                // The target path is computed once and stored in the item. TO_PATH below reads it
                // back from the map, so the downloader and the cache agree on the location.
                String filePath = cache.makeFilePath(fromPath);
                cache.setFilePath(fromPath, filePath);

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", fromPath);
                downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TO_PATH", cache.getFilePath(fromPath));
                downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a cancel request only for an item whose status is DOWNLOADING, so queued items are
     * left alone. The resulting status change arrives later through the downloader's CANCELLED
     * broadcast.
     */
    public final void cancelDownload(final String filePath) {
        if (cache != null && filePath != null && filePath.length() > 0) {

            final CacheItem.CacheState status = cache.getStatus(filePath);
            if(status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", filePath);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the item qualifies, even though deletion runs asynchronously and may still
     * fail. It returns false when caching is off, the map is missing, or the item is not cached. A
     * cached item with an empty stored path also returns true, with nothing changed.
     */
    public final boolean deleteItem(final String filePath) {
        if (cache != null && filePath != null && filePath.length() > 0 && CacheSettings.isCacheEnabled() && cache.isCached(filePath)) {
            final String fileToDelPath = cache.getFilePath(filePath);
            if (fileToDelPath != null && fileToDelPath.length() > 0 ) {
                File fileToDel = new File(fileToDelPath);
                if (fileToDel != null && fileToDel.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                // After a successful delete, the item is marked uncached and
                                // READY, so a later download() fetches it again.
                                cache.setCached(filePath, false);

                                cache.setStatus(filePath, CacheItem.CacheState.READY);
                                broadcastDeleted(filePath, fileToDelPath);
                            } else {
                                // A failed delete reports a message from string resources that
                                // names the file, plus the source URI under FILE.
                                broadcastError(getString(R.string.unable_to_delete_file, fileToDelPath), filePath);
                            }
                        }
                    });
                    deleteTask.execute(fileToDelPath);
                } else {
                    // When the file is already gone, the flags are corrected synchronously,
                    // without a deleted broadcast.
                    cache.setCached(filePath, false);
                    cache.setStatus(filePath, CacheItem.CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Notify that the requested audio is already in the cache.
     */
    final void broadcastAlreadyInCache(final String fromUri, final String tmpPath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TO_PATH", tmpPath);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Relays the downloader's progress start, carrying both the source URI and the target path.
     */
    final void broadcastDownloading(final String fromUri, final String tmpPath) {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TO_PATH", tmpPath);
        sendBroadcast(intent);
    }

    /**
     * Notify that the audio has been downloaded.
     */
    final void broadcastDownloaded(final String fromUri, final String tmpPath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TO_PATH", tmpPath);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Broadcast status change of given file path.
     */
    final void broadcastStatus(final String filename, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATUS", status.name());
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Sent only after an asynchronous delete succeeds. TO_PATH holds the file that was removed.
     */
    final void broadcastDeleted(String fromUri, String tmpPath) {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TO_PATH", tmpPath);
        sendBroadcast(intent);
    }

    /**
     * Sent once the new map is installed. It carries the file name that was loaded.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Relays a matched saver SAVED reply, just before any pending load starts.
     */
    final void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations, so receivers cannot tell from the action which
     * operation was cancelled.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Used by deleteItem, and carries both the message and the source URI.
     */
    final void broadcastError(String errorMsg, String file) {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastError(String errorMsg) {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILE", errorMsg);
        sendBroadcast(intent);
    }

    /**
     * Used for loader and saver failures and for downloader errors that have no message. FILE is
     * sent as an empty string.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILE", "");
        sendBroadcast(intent);
    }
}
