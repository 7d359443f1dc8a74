/*
 * Keeps one greenDAO DaoMaster and DaoSession for the app, builds them off the main thread, and
 * hands them to activity or fragment queries through RxJava chains. init runs the constructor on
 * an io thread and publishes the result under LOCK, waking any thread blocked in getInstance. The
 * constructor picks the database path (a folder on external storage, or a bare internal name), may
 * copy saved files from an internal backup folder into that folder, and starts a watcher that
 * copies each modified database file back into the backup folder. Queries that hit an
 * SQLiteException call resetDatabase, which closes and rebuilds the instance and then retries the
 * chain. backupDatabase and restoreBackup write and read AES-encrypted zip files with zip4j.
 */
package me.lam.financemanager.utils;

import de.greenrobot.dao.query.QueryBuilder;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import rx.Subscriber;
import rx.Subscription;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.DaoMaster;
import me.lam.financemanager.daos.DaoSession;

/**
 * Entry point to query database.
 */
public class DatabaseManager {

  /**
   * Serves as the internal database name and as the file name inside the external folder;
   * isPathValid tells the two apart by the missing separator, and the watcher and backup filters
   * match names by this suffix.
   */
  private static final String DATABASE_NAME = "database.db";
  /**
   * Preference key for the chosen path; the constructor writes it only when empty, and
   * getDatabasePath reads it back.
   */
  private static final String PROPERTY_DATABASE_PATH = "database-path";
  /**
   * Monitor for instance and reinitializing: getInstance waits on it, and init's subscriber and
   * notifyWaiters call notifyAll on it.
   */
  private static final String LOCK = "LOCK";
  private final DaoMaster daoMaster;
  private final DaoSession daoSession;
  /**
   * Null until init's subscriber publishes a manager; resetDatabase sets it back to null so
   * getInstance callers block until the rebuild ends.
   */
  private static DatabaseManager instance;
  /**
   * Subscription of the current file watcher; resetDatabase unsubscribes it before the database is
   * rebuilt, so the old watcher stops sending events.
   */
  private static Subscription subscription;
  /**
   * True from resetDatabase until init's subscriber installs the new instance; volatile because
   * restoreBackupInternal polls it without holding LOCK.
   */
  private static volatile boolean reinitializing = false;

  static {
    // Reset static query builder flags
    QueryBuilder.LOG_SQL = false;
    // Runs once when the class loads and turns off greenDAO's SQL and value logging for every
    // QueryBuilder.
    QueryBuilder.LOG_VALUES = false;
  }

  /**
   * Init database from scratch.
   */
  private DatabaseManager(final Application application) {
    // The constructor does file I/O, so it must run on a background thread; init runs it on
    // Schedulers.io.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new RuntimeException("Can't perform file I/O operation on main thread.");
    }

    // rootDir is "<external storage>/.<package name>/"; for a package a.b the external database
    // becomes "<external storage>/.a.b/database.db".
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
    File rootDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator +
      '.' + application.getPackageName() + File.separator);
    String databasePath = preferences.getString(PROPERTY_DATABASE_PATH, null);
    if (TextUtils.isEmpty(databasePath)) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        // A plain file with the folder's name would make mkdir fail, so it is deleted first.
        if (rootDir.exists() && rootDir.isFile()) {
          DatabaseManager.deleteRecursively(rootDir);
        }
        if (rootDir.exists() || rootDir.mkdir()) {
          databasePath = (new File(rootDir, DATABASE_NAME)).getPath();
        } else {
          // Root folder creation failed, fallback to internal database.
          databasePath = DATABASE_NAME;
        }
      } else {
        databasePath = DATABASE_NAME;
      }
      // The path is saved once; later launches reuse it and skip this block, even if storage state
      // has changed since.
      preferences.edit().putString(PROPERTY_DATABASE_PATH, databasePath).apply();
    }
    // Fallback to internal database
    if (DatabaseManager.isPathValid(databasePath)) {
      if ((android.support.v4.content.ContextCompat.checkSelfPermission(application, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
        || (android.support.v4.content.ContextCompat.checkSelfPermission(application,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)) {
        databasePath = DATABASE_NAME;
      }
    }

    // Find out database backup directory
    File backupDir = new File(DatabaseManager.getDatabaseDir(application));

    // Restore database files from the backup directory into the root directory
    File oldDatabase = new File(rootDir, DATABASE_NAME);
    // Any one of five cases triggers the copy: an external path with a non-empty backup folder and
    // no database in rootDir; rootDir missing and created now; rootDir was a file and is replaced
    // by a folder; the database path is a folder that gets deleted; or a rebuild in progress.
    // Because || short-circuits, the mkdir and delete calls inside later cases run only when every
    // earlier case was false.
    if ((DatabaseManager.isPathValid(databasePath) && backupDir.exists() && backupDir.isDirectory()
      && (backupDir.list().length > 0)
      && rootDir.exists() && rootDir.isDirectory() && !oldDatabase.exists())
      || (!rootDir.exists() && rootDir.mkdir())
      || (rootDir.exists() && rootDir.isFile() && DatabaseManager.deleteRecursively(rootDir)
      && rootDir.mkdir())
      || (oldDatabase.exists() && oldDatabase.isDirectory()
      && DatabaseManager.deleteRecursively(oldDatabase))
      || reinitializing) {
      // Copies only names ending in database.db, overwriting same-named files in rootDir;
      // timestamped or journal files are not copied.
      DatabaseManager.copyMatchingFiles(backupDir, rootDir, DATABASE_NAME);
    }

    // Marker files and the watcher are set up only when the database lives on external storage.
    if (DatabaseManager.isPathValid(databasePath)) {
      try {
        // Creates an empty file whose name carries the app name and a hint, so it shows up in the
        // external folder.
        File keepFolder = new File(rootDir,
          application.getString(R.string.app_name) + ",important_folder,dont_move");
        if (!keepFolder.exists()) {
          keepFolder.createNewFile();
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      try {
        File warningFile = new File(rootDir,
          application.getString(R.string.app_name) + ",please_backup_all_files_when_in_need");
        if (!warningFile.exists()) {
          warningFile.createNewFile();
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      // A plain file where the backup folder belongs would block mkdir, so it is removed.
      if (backupDir.exists() && backupDir.isFile()) {
        DatabaseManager.deleteRecursively(backupDir);
      }
      if (backupDir.exists() || backupDir.mkdir()) {

        // Clear previous backup files
        File[] backupFiles = backupDir.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String fileName) {
            return fileName.startsWith(DATABASE_NAME) && !fileName.endsWith(DATABASE_NAME);
          }
        });
        for (File f : backupFiles) {
          DatabaseManager.deleteRecursively(f);
        }

        // Database file watcher
        subscription = rx.Observable.create(new DatabaseFileWatcher(rootDir.getPath()))
          .throttleLast(1L, TimeUnit.SECONDS)
          .observeOn(rx.schedulers.Schedulers.from(Executors.newSingleThreadExecutor()))
          .subscribe(new rx.functions.Action1<File>() {
            @Override
            public void call(File file) {
              // Each copy replaces the previous backup of the same name inside backupDir.
              DatabaseManager.backupFile(file, backupDir);
            }
          });
      } else {
        // No backup folder could be made, so no watcher runs and resetDatabase has nothing to
        // stop.
        subscription = null;
      }
    } else {
      // Internal database: nothing is watched.
      subscription = null;
    }

    // A full path is opened where it points, while the bare name is resolved by SQLiteOpenHelper
    // inside the app's own databases folder.
    this.daoMaster = new DaoMaster(
      new DatabaseOpenHelper(application, databasePath, null).getWritableDatabase());
    this.daoSession = daoMaster.newSession();
  }

  /**
   * Notify all waiters.
   */
  public static void notifyWaiters() {
    // Wakes threads blocked in getInstance; if instance is still null when they wake, they throw.
    synchronized (LOCK) {
      LOCK.notifyAll();
    }
  }

  /**
   * Open or create database.
   */
  public static void init(final Application application) {
    // Only the null check runs under LOCK; the constructor runs later on an io thread, and the
    // result is published from a computation thread.
    synchronized (LOCK) {
      if (instance == null) {
        rx.Observable.create(new rx.Observable.OnSubscribe<DatabaseManager>() {
          @Override
          public void call(Subscriber<? super DatabaseManager> sub) {
            sub.onStart();
            // The constructor runs here, so any exception it throws goes to the subscriber's error
            // path and no instance is published.
            sub.onNext(new DatabaseManager(application));
            sub.onCompleted();
          }
        })
          .subscribeOn(rx.schedulers.Schedulers.io())
          .observeOn(rx.schedulers.Schedulers.computation())
          .subscribe(new rx.functions.Action1<DatabaseManager>() {
            @Override
            public void call(DatabaseManager manager) {
              synchronized (LOCK) {
                // Publishing, clearing the rebuild flag and waking waiters happen in one
                // synchronized block, so a woken getInstance caller sees the new instance.
                DatabaseManager.instance = manager;
                DatabaseManager.reinitializing = false;
                LOCK.notifyAll();
              }
            }
          });
      }
    }
  }

  /**
   * Issue a query on the given {@link DaoFunction}.
   *
   * @param activity the {@link com.trello.rxlifecycle.components.support.RxAppCompatActivity} on which lifecycle we should base the
   * query on
   * @param entityClass the database entity class
   * @param onCall the query function, we will actually issue the query with
   * this
   * @param callback the callback on which we will get the result
   */
  public static <D extends de.greenrobot.dao.AbstractDao<M, ?>, M, R> void queryFromActivity(
    com.trello.rxlifecycle.components.support.RxAppCompatActivity activity, Class<M> entityClass,
    DatabaseManager.DaoFunction<D, R> onCall, DatabaseManager.ResultCallback<R> callback) {
    // Delegates to queryInternal; the callback runs on the main thread and receives null when the
    // query fails.
    DatabaseManager.queryInternal(activity, entityClass, onCall, callback);
  }

  /**
   * Restore database from an encrypted backup; the callback receives the restored database file.
   */
  public static void restoreBackup(final com.trello.rxlifecycle.components.support.RxAppCompatActivity activity, final String backupAbsolutePath,
    final String password, final ResultCallback<File> callback,
    final ResultCallback<Throwable> errorCallback) {
    // The callback runs only if storage is mounted and both permissions are granted; it receives
    // null when extraction or the file swap fails, and errorCallback gets errors raised along the
    // chain.
    DatabaseManager.restoreBackupInternal(activity, backupAbsolutePath, password, callback,
      errorCallback);
  }

  /**
   * Back up the database into an encrypted zip file; the callback receives that file.
   */
  public static void backupDatabase(com.trello.rxlifecycle.components.support.RxAppCompatActivity activity, String password,
    ResultCallback<File> callback) {
    // Only an external database is backed up; otherwise nothing is emitted and the callback is not
    // called.
    DatabaseManager.backupInternal(activity, password, callback);
  }

  /**
   * Issue a query on the given {@link DaoFunction}.
   *
   * @param fragment the {@link com.trello.rxlifecycle.components.support.RxFragment} on which lifecycle
   * we should base the query on
   * @param entityClass the database entity class
   * @param onCall the query function, we will actually issue the query with
   * this
   * @param callback the callback on which we will get the result
   */
  public static <D extends de.greenrobot.dao.AbstractDao<M, ?>, M, R> void queryFromFragment(
    com.trello.rxlifecycle.components.support.RxFragment fragment, Class<M> entityClass, DatabaseManager.DaoFunction<D, R> onCall,
    DatabaseManager.ResultCallback<R> callback) {
    // Same chain as queryFromActivity, but bound to the fragment's DESTROY_VIEW event.
    DatabaseManager.queryInternal(fragment, entityClass, onCall, callback);
  }

  /**
   * Copy all files with given suffix.
   *
   * @param from from directory
   * @param to to directory
   * @param suffix suffix filter
   */
  private static void copyMatchingFiles(File from, File to, final String suffix) {
    // A backup directory that was never made has nothing to copy.
    if (!from.isDirectory()) {
      // Nothing to copy when the source folder does not exist.
      return;
    }
    // Copies in 1 KB chunks; a read or write error stops the whole copy with a RuntimeException.
    for (File src : from.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        return file.getName().endsWith(suffix);
      }
    })) {
      FileInputStream fis = null;
      FileOutputStream fos = null;
      try {
        fis = new FileInputStream(src);
        fos = new FileOutputStream(new File(to, src.getName()));
        byte[] buf = new byte[1024];
        int bytesRead;
        while ((bytesRead = fis.read(buf)) > 0) {
          fos.write(buf, 0, bytesRead);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      } finally {
        try {
          if (fis != null) {
            fis.close();
          }
          if (fos != null) {
            fos.close();
          }
        } catch (Exception e) {
          // Close failures are only logged, so a copy that already finished still counts.
          com.orhanobut.logger.Logger.d(e.getMessage());
        }
      }
    }
  }

  /**
   * Query from an activity or fragment, and callback to the specific
   * {@link DaoFunction}.
   *
   * @param object activity or fragment called from
   * @param entityClass the entity class whose dao to get
   * @param onCall our query function
   * @param callback callback handle result
   */
  private static <D extends de.greenrobot.dao.AbstractDao<M, ?>, M, R> void queryInternal(
    final Object object, final Class<M> entityClass, final DatabaseManager.DaoFunction<D, R> onCall,
    final DatabaseManager.ResultCallback<R> callback) {
    // The application
    final Application application;

    // Lifecycle from RxLifecycle
    rx.Observable.Transformer lifecycle;
    // Picks the Application and the RxLifecycle transformer from the caller's type; an activity
    // ends the chain at DESTROY.
    if (object instanceof com.trello.rxlifecycle.components.support.RxAppCompatActivity) {
      com.trello.rxlifecycle.components.support.RxAppCompatActivity activity = (com.trello.rxlifecycle.components.support.RxAppCompatActivity) object;
      application = activity.getApplication();
      lifecycle = activity.bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY);
    } else if (object instanceof com.trello.rxlifecycle.components.support.RxFragment) {
      com.trello.rxlifecycle.components.support.RxFragment fragment = (com.trello.rxlifecycle.components.support.RxFragment) object;
      // A fragment without an activity returns at once and its callback is never called.
      if (fragment.getActivity() == null) {
        return;
      }
      application = fragment.getActivity().getApplication();
      lifecycle = fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW);
    } else {
      // Only RxAppCompatActivity and RxFragment callers are accepted.
      throw new RuntimeException("Class Error");
    }

    // getInstance blocks this io thread until init publishes an instance; an interrupt becomes an
    // error that onErrorReturn turns into a null result.
    rx.Observable.create(new rx.Observable.OnSubscribe<DatabaseManager>() {
      @Override
      public void call(Subscriber<? super DatabaseManager> sub) {
        sub.onStart();
        try {
          sub.onNext(DatabaseManager.getInstance());
          sub.onCompleted();
        } catch (InterruptedException e) {
          sub.onError(e);
        }
      }
    })
      .subscribeOn(rx.schedulers.Schedulers.io())
      .observeOn(rx.schedulers.Schedulers.computation())
      // Map the current DatabaseManager to current dao
      .map(new rx.functions.Func1<DatabaseManager, D>() {
        @Override
        public D call(DatabaseManager databaseManager) {
          return (D) databaseManager.getDao(entityClass);
        }
      })
      .observeOn(rx.schedulers.Schedulers.io())
      // Run the query
      .map(toFunc1(onCall))
      // Bind to the lifecycle
      .compose(lifecycle)
      .observeOn(rx.schedulers.Schedulers.computation())
      // Return another observable when encountered an unexpected error
      .retryWhen(new rx.functions.Func1<rx.Observable<? extends Throwable>, rx.Observable<?>>() {
        @Override
        public rx.Observable<?> call(rx.Observable<? extends Throwable> observable) {
          return observable.concatMap(new rx.functions.Func1<Throwable, rx.Observable<?>>() {
            @Override
            public rx.Observable<?> call(Throwable throwable) {
              // Deal with the databases corrupt case
              rx.Observable<?> onCatch;
              if (throwable instanceof SQLiteDiskIOException
                || throwable instanceof SQLiteException) {
                try {
                  // resetDatabase throws if a rebuild is already running, which ends the chain
                  // with that error instead of starting another rebuild.
                  DatabaseManager.resetDatabase(application);
                  onCatch = rx.Observable.just((Object) null);
                } catch (RuntimeException | InterruptedException e) {
                  onCatch = rx.Observable.error(e);
                }
              } else {
                // Errors that are not SQLite errors are passed on without a retry.
                onCatch = rx.Observable.error(throwable);
              }
              // Return the Observable
              return onCatch;
            }
          });
        }
      })
      // Handle exception
      .observeOn(rx.schedulers.Schedulers.computation())
      .onErrorReturn(new rx.functions.Func1<Throwable, R>() {
        @Override
        public R call(Throwable throwable) {
          com.orhanobut.logger.Logger.d("throwable:" + throwable);
          return null;
        }
      })
      .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
      // Do our callback
      .subscribe(toAction1(callback));
  }

  /**
   * Restore the database from an encrypted backup.
   */
  private static void restoreBackupInternal(final Object object, final String backupAbsolutePath,
    final String password, final ResultCallback<File> callback,
    final ResultCallback<Throwable> errorCallback) {
    // The application
    final Application application;

    // Lifecycle from RxLifecycle
    rx.Observable.Transformer lifecycle;
    if (object instanceof com.trello.rxlifecycle.components.support.RxAppCompatActivity) {
      com.trello.rxlifecycle.components.support.RxAppCompatActivity activity = (com.trello.rxlifecycle.components.support.RxAppCompatActivity) object;
      application = activity.getApplication();
      lifecycle = activity.bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY);
    } else if (object instanceof com.trello.rxlifecycle.components.support.RxFragment) {
      com.trello.rxlifecycle.components.support.RxFragment fragment = (com.trello.rxlifecycle.components.support.RxFragment) object;
      if (fragment.getActivity() == null) {
        return;
      }
      application = fragment.getActivity().getApplication();
      lifecycle = fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW);
    } else {
      throw new RuntimeException("Class Error");
    }

    rx.Observable.create(new rx.Observable.OnSubscribe<net.lingala.zip4j.core.ZipFile>() {
      @Override
      public void call(Subscriber<? super net.lingala.zip4j.core.ZipFile> subscriber) {
        try {
          // A zip4j failure to open the path goes to errorCallback through onError.
          subscriber.onNext(new net.lingala.zip4j.core.ZipFile(backupAbsolutePath));
          subscriber.onCompleted();
        } catch (net.lingala.zip4j.exception.ZipException e) {
          subscriber.onError(e);
        }
      }
    })
      .subscribeOn(rx.schedulers.Schedulers.io())
      .observeOn(rx.schedulers.Schedulers.io())
      // Permission check
      .filter(new rx.functions.Func1<net.lingala.zip4j.core.ZipFile, Boolean>() {
        @Override
        public Boolean call(net.lingala.zip4j.core.ZipFile zipFile) {
          return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
            && (android.support.v4.content.ContextCompat.checkSelfPermission(application,
            Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED)
            && (android.support.v4.content.ContextCompat.checkSelfPermission(application,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED);
        }
      })
      // Restore Database files
      .map(new rx.functions.Func1<net.lingala.zip4j.core.ZipFile, File>() {
        @Override
        public File call(net.lingala.zip4j.core.ZipFile zipFile) {
          File targetFile;
          File previousDatabaseFile;
          // Extracts into "<backupDir>/database.db.<millis>", for example "database.db.1234", so
          // the current backup copy is not overwritten until the extraction succeeds.
          String timeStamp = "." + System.currentTimeMillis();
          previousDatabaseFile = new File(DatabaseManager.getDatabaseFilePath(application) + timeStamp);
          if (!previousDatabaseFile.exists() ||
            (previousDatabaseFile.exists() && DatabaseManager.deleteRecursively(
              previousDatabaseFile))) {
            try {
              if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
              }
              // Extracts the entry named database.db (the file name with the timestamp cut off)
              // and writes it under the timestamped name; this entry name matches what
              // backupInternal adds to the zip.
              zipFile.extractFile(previousDatabaseFile.getName().substring(0,
                previousDatabaseFile.getName().lastIndexOf(timeStamp)), previousDatabaseFile.getParent(), null,
                previousDatabaseFile.getName());
              targetFile = previousDatabaseFile;
            } catch (net.lingala.zip4j.exception.ZipException e) {
              // A wrong password or missing entry is logged, and null is passed on to the next
              // step.
              com.orhanobut.logger.Logger.d(e.getMessage());
              targetFile = null;
            }
          } else {
            targetFile = null;
          }
          return targetFile;
        }
      })
      // Reset databases
      .map(new rx.functions.Func1<File, File>() {
        @Override
        public File call(File backupFile) {
          File newDatabaseFile;
          boolean reset;
          File currentDatabaseFile;

          // newDatabaseFile is the backup copy in backupDir; currentDatabaseFile is the live
          // database at the saved path.
          newDatabaseFile = new File(DatabaseManager.getDatabaseFilePath(application));
          currentDatabaseFile = new File(DatabaseManager.getDatabasePath(application));
          // Move the restored file into place and delete the current database
          reset = (!newDatabaseFile.exists() &&
            backupFile.renameTo(newDatabaseFile) && DatabaseManager.deleteRecursively(
            currentDatabaseFile))
            || (newDatabaseFile.exists() && DatabaseManager.deleteRecursively(
            newDatabaseFile) && backupFile.renameTo(newDatabaseFile)
            && DatabaseManager.deleteRecursively(currentDatabaseFile));
          if (reset) {
            // Waits two seconds, rebuilds, then polls the volatile flag once a second until init's
            // subscriber clears it, and waits one more second before reporting the restored file.
            SystemClock.sleep(2000);
            try {
              // A rebuild already in progress makes this throw a RuntimeException, which reaches
              // errorCallback.
              DatabaseManager.resetDatabase(application);
              while (DatabaseManager.reinitializing) {
                SystemClock.sleep(1000);
              }
              SystemClock.sleep(1000);
            } catch (InterruptedException e) {
              com.orhanobut.logger.Logger.d(e.getMessage());
              return null;
            }
            return newDatabaseFile;
          } else {
            // Any failed rename or delete gives a null result to the callback.
            return null;
          }
        }
      })
      // Bind to the lifecycle
      .compose(lifecycle)
      .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
      // Do our callback or get exception
      .subscribe(toAction1(callback), toAction1(errorCallback));
  }

  /**
   * Zips the external database file into an AES-encrypted zip next to it and hands the zip file to
   * the callback on the main thread; a caller type other than activity or fragment throws.
   */
  private static void backupInternal(Object object, final String password,
    final ResultCallback<File> callback) {
    // Lifecycle from RxLifecycle and Context
    final Context context;
    rx.Observable.Transformer lifecycle;
    if (object instanceof com.trello.rxlifecycle.components.support.RxAppCompatActivity) {
      com.trello.rxlifecycle.components.support.RxAppCompatActivity activity = (com.trello.rxlifecycle.components.support.RxAppCompatActivity) object;
      context = activity.getApplicationContext();
      lifecycle = activity.bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY);
    } else if (object instanceof com.trello.rxlifecycle.components.support.RxFragment) {
      com.trello.rxlifecycle.components.support.RxFragment fragment = (com.trello.rxlifecycle.components.support.RxFragment) object;
      if (fragment.getActivity() == null) {
        return;
      }
      context = fragment.getActivity().getApplicationContext();
      lifecycle = fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW);
    } else {
      throw new RuntimeException("Class Error");
    }

    // Reads the saved path, which may be null; the filter below then drops it.
    rx.Observable.just(DatabaseManager.getDatabasePath(context))
      .subscribeOn(rx.schedulers.Schedulers.io())
      .observeOn(rx.schedulers.Schedulers.io())
      // Permission check
      .filter(new rx.functions.Func1<String, Boolean>() {
        @Override
        public Boolean call(String databasePath) {
          // Only an external path (one containing a separator) with mounted storage and both
          // permissions goes through.
          return DatabaseManager.isPathValid(databasePath)
            && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
            && (android.support.v4.content.ContextCompat.checkSelfPermission(context,
            Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED)
            && (android.support.v4.content.ContextCompat.checkSelfPermission(context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED);
        }
      })
      // Map to source file
      .map(new rx.functions.Func1<String, File>() {
        @Override
        public File call(String databasePath) {
          return new File(databasePath);
        }
      })
      .filter(new rx.functions.Func1<File, Boolean>() {
        @Override
        public Boolean call(File sourceFile) {
          // A missing or unreadable database file ends the chain without calling the callback.
          return (sourceFile != null && sourceFile.exists() && sourceFile.isFile()
            && sourceFile.canRead());
        }
      })
      // Compress database file in a supported zip format and return the file
      // compressed
      .map(new rx.functions.Func1<File, File>() {
        @Override
        public File call(File sourceFile) {
          File destFile;

          String destFilePath = sourceFile.getPath();
          // Replaces the extension after the last dot: "/x/.a.b/database.db" becomes
          // "/x/.a.b/database.encrypted".
          destFilePath = destFilePath.substring(0, destFilePath.lastIndexOf(".")) + ".encrypted";
          File targetFile = new File(destFilePath);
          // An old zip is deleted first so addFile writes a fresh archive instead of adding to the
          // existing one.
          if (!targetFile.exists() ||
            (targetFile.exists() && DatabaseManager.deleteRecursively(targetFile))) {
            try {
              net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(targetFile);
              ZipParameters zipParameters = new ZipParameters();
              zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
              zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
              // Entries are AES-256 encrypted with the caller's password; restoreBackupInternal
              // sets the same password before extracting.
              zipParameters.setEncryptFiles(true);
              zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
              zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
              zipParameters.setPassword(password);
              zipFile.addFile(sourceFile, zipParameters);
              destFile = zipFile.getFile();
            } catch (net.lingala.zip4j.exception.ZipException e) {
              com.orhanobut.logger.Logger.d(e.getMessage());
              // A zip4j error is logged and the callback receives null.
              destFile = null;
            }
          } else {
            destFile = null;
          }

          return destFile;
        }
      })
      .compose(lifecycle)
      .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
      // Do the callback
      .subscribe(toAction1(callback));
  }

  /**
   * Prohibit use from main thread. Await for database init.
   *
   * @return the singleton
   */
  public static DatabaseManager getInstance() throws InterruptedException {

    // Blocking on the main thread is refused, because this may wait for init to finish.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new RuntimeException("Can't perform SQLite database operation on main thread.");
    }

    synchronized (LOCK) {
      if (instance == null) {
        // Waits once, with LOCK released, so init's subscriber can publish; a wake-up from
        // notifyWaiters with no instance yet leads to the exception below.
        LOCK.wait();
        if (instance == null) {
          throw new RuntimeException("Did not call init before use.");
        }
      }
    }

    return instance;
  }

  /**
   * Copy a database file into the backup directory.
   *
   * @param sourceFile source file
   * @param backupDir backup directory
   */
  private static void backupFile(File sourceFile, File backupDir) {
    FileInputStream inputStream = null;
    FileOutputStream outputStream = null;
    // Null, missing or non-file sources are ignored.
    if (sourceFile != null && sourceFile.exists() && sourceFile.isFile()) {
      // Copies into a timestamped name such as "database.db.1234" and then renames it to
      // "database.db" by cutting at the last dot, so a half-written copy never sits under the
      // final name; the constructor deletes such leftovers.
      File backupFile = new File(backupDir, sourceFile.getName() + "." + System.currentTimeMillis());
      try {
        inputStream = new FileInputStream(sourceFile);
        outputStream = new FileOutputStream(backupFile);
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) > 0) {
          outputStream.write(buffer, 0, bytesRead);
        }
        if (backupFile.exists() && backupFile.isFile()) {
          File destFile =
            new File(backupFile.getPath().substring(0, backupFile.getPath().lastIndexOf(".")));
          if (destFile.exists()) {
            DatabaseManager.deleteRecursively(destFile);
          }
          // The existing backup is deleted first so the rename can take its name.
          backupFile.renameTo(destFile);
        }
      } catch (Exception e) {
        // Copy failures are thrown on the watcher's executor thread.
        throw new RuntimeException(e);
      } finally {
        try {
          if (inputStream != null) {
            inputStream.close();
          }
          if (outputStream != null) {
            outputStream.close();
          }
        } catch (Exception e) {
          com.orhanobut.logger.Logger.d(e.getMessage());
        }
      }
    }
  }

  /**
   * Children are deleted first because File.delete fails on a non-empty folder; only the result
   * for the top-level file is returned.
   */
  private static boolean deleteRecursively(File file) {
    if (file.isDirectory()) {
      for (File f : file.listFiles()) {
        DatabaseManager.deleteRecursively(f);
      }
    }
    return file.delete();
  }

  /**
   * An external path always contains a separator, while the internal fallback is the bare
   * "database.db".
   */
  private static boolean isPathValid(String databasePath) {
    return !TextUtils.isEmpty(databasePath) && databasePath.contains(File.separator);
  }

  /**
   * Returns the saved path as stored, which may differ from the path opened when the permission
   * fallback applied.
   */
  private static String getDatabasePath(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
      .getString(PROPERTY_DATABASE_PATH, null);
  }

  /**
   * Runs under LOCK and refuses a second rebuild while one is in progress; it clears the greenDAO
   * identity caches, closes the database, stops the watcher, nulls the instance so queries block,
   * sets reinitializing so the new constructor copies backups into rootDir, and starts init again.
   */
  private static void resetDatabase(Application application) throws InterruptedException {
    synchronized (LOCK) {
      if (reinitializing) {
        throw new RuntimeException("SQLiteDiskIOException/SQLiteException");
      }
      DatabaseManager databaseManager = DatabaseManager.getInstance();
      databaseManager.getDaoSession().clearIdentityScopes();
      databaseManager.getDaoMaster().getDatabase().close();
      if (subscription != null) {
        subscription.unsubscribe();
        subscription = null;
      }
      instance = null;
      reinitializing = true;
      DatabaseManager.init(application);
    }
  }

  /**
   * Ends with a separator, so getDatabaseFilePath can append the file name directly.
   */
  private static String getDatabaseDir(Context context) {
    return context.getFilesDir().getPath() + File.separator + '.' + context.getPackageName()
      + File.separator;
  }

  private static String getDatabaseFilePath(Context context) {
    return DatabaseManager.getDatabaseDir(context) + DATABASE_NAME;
  }

  private DaoMaster getDaoMaster() {
    return daoMaster;
  }

  /**
   * Prohibit use from main thread.
   *
   * @return the dao session
   */
  public DaoSession getDaoSession() {

    // Rejects the main thread, the same as getInstance.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new RuntimeException("Can't perform SQLite database operation on main thread.");
    }

    return daoSession;
  }

  /**
   * Get a dao object, which can be query on.
   *
   * @param entityClass the entity class whose dao to get
   * @return the dao object inject with database
   */
  private <M> de.greenrobot.dao.AbstractDao<?, ?> getDao(Class<M> entityClass) {
    // Returns the dao that the greenDAO session registered for this entity class.
    return daoSession.getDao(entityClass);
  }

  /**
   * Open helper that ignores schema upgrades.
   */
  private static final class DatabaseOpenHelper extends DaoMaster.OpenHelper {

    public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
      super(context, name, factory);
    }

    /**
     * Left empty, so a schema version change keeps existing tables and data untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
  }

  /**
   * A file watcher written in RX manner.
   */
  private static final class DatabaseFileWatcher
    implements rx.Observable.OnSubscribe<File> {

    final String path;

    DatabaseFileWatcher(String path) {
      this.path = path;
    }

    @Override
    public void call(final Subscriber<? super File> subscriber) {
      // Watches rootDir for MODIFY events only; fileName is relative to the folder, and the suffix
      // check leaves out journal files.
      final FileObserver observer = new FileObserver(path, FileObserver.MODIFY) {
        @Override
        public void onEvent(int event, String fileName) {
          if (!subscriber.isUnsubscribed()) {
            if (!TextUtils.isEmpty(fileName) && fileName.endsWith(DATABASE_NAME)) {
              if (!subscriber.isUnsubscribed()) {
                subscriber.onNext(new File(path + File.separator + fileName));
              }
            }
          }
        }
      };
      // Watching starts at subscription time; unsubscribing the added Subscription calls
      // stopWatching.
      observer.startWatching();

      subscriber.add(new Subscription() {
        @Override
        public boolean isUnsubscribed() {
          return false;
        }

        @Override
        public void unsubscribe() {
          observer.stopWatching();
        }
      });
    }
  }

  /**
   * Hand a {@link DaoFunction} to Rx.
   */
  private static <T, R> rx.functions.Func1<T, R> toFunc1(final DaoFunction<T, R> function) {
    return new rx.functions.Func1<T, R>() {
      @Override
      public R call(T dao) {
        // Runs the caller's query function on the dao emitted by the chain.
        return function.apply(dao);
      }
    };
  }

  /**
   * Hand a {@link ResultCallback} to Rx.
   */
  private static <T> rx.functions.Action1<T> toAction1(final ResultCallback<T> callback) {
    return new rx.functions.Action1<T>() {
      @Override
      public void call(T result) {
        // Passes each emitted item to the caller's callback, including null results.
        callback.onResult(result);
      }
    };
  }

  /**
   * A query function run against a dao.
   *
   * @param <T> I/O type
   * @param <R> result type
   */
  public static interface DaoFunction<T, R> {
    /**
     * Receives the dao for the requested entity class and returns what the callback later gets.
     */
    R apply(T dao);
  }

  /**
   * Handle callback.
   *
   * @param <T> type of the parameter of the method
   */
  public static interface ResultCallback<T> {
    /**
     * Called on the main thread with the result, which may be null.
     */
    void onResult(T result);
  }
}
