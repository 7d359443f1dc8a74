package me.lam.financemanager.utils;

import a.a.a.c.g;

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

import b.a.a.e.m;

import c.f_2;
import c.g_2;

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

  private static final String DATABASE_NAME = "database.db";
  private static final String PROPERTY_DATABASE_PATH = "database-path";
  private static final String LOCK = "LOCK";
  private final DaoMaster daoMaster;
  private final DaoSession daoSession;
  private static DatabaseManager instance;
  private static g_2 subscription;
  private static boolean reinitializing = false;

  static {
    // Reset static query builder flags
    g.a_5 = false;
    g.b = false;
  }

  /**
   * Init database from scratch.
   */
  private DatabaseManager(final Application application) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new RuntimeException("Can't perform file I/O operation on main thread.");
    }

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
    File rootDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator +
      '.' + application.getPackageName() + File.separator);
    String databasePath = preferences.getString(PROPERTY_DATABASE_PATH, null);
    if (TextUtils.isEmpty(databasePath)) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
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
      preferences.edit().putString(PROPERTY_DATABASE_PATH, databasePath).apply();
    }
    // Fallback to internal database
    if (DatabaseManager.isPathValid(databasePath)) {
      if ((android.support.v4.b.a_2.a(application, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
        || (android.support.v4.b.a_2.a(application,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)) {
        databasePath = DATABASE_NAME;
      }
    }

    // Find out database backup directory
    File backupDir = new File(DatabaseManager.getDatabaseDir(application));

    // Restore database files from the backup directory into the root directory
    File oldDatabase = new File(rootDir, DATABASE_NAME);
    if ((DatabaseManager.isPathValid(databasePath) && backupDir.exists() && backupDir.isDirectory()
      && (backupDir.list().length > 0)
      && rootDir.exists() && rootDir.isDirectory() && !oldDatabase.exists())
      || (!rootDir.exists() && rootDir.mkdir())
      || (rootDir.exists() && rootDir.isFile() && DatabaseManager.deleteRecursively(rootDir)
      && rootDir.mkdir())
      || (oldDatabase.exists() && oldDatabase.isDirectory()
      && DatabaseManager.deleteRecursively(oldDatabase))
      || reinitializing) {
      DatabaseManager.copyMatchingFiles(backupDir, rootDir, DATABASE_NAME);
    }

    if (DatabaseManager.isPathValid(databasePath)) {
      try {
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
      if (backupDir.exists() && backupDir.isFile()) {
        DatabaseManager.deleteRecursively(backupDir);
      }
      if (backupDir.exists() || backupDir.mkdir()) {

        // Clear previous backup files
        File[] backupFiles = backupDir.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String s) {
            return s.startsWith(DATABASE_NAME) && !s.endsWith(DATABASE_NAME);
          }
        });
        for (File f : backupFiles) {
          DatabaseManager.deleteRecursively(f);
        }

        // Database file watcher
        subscription = c.b_2.a(new DatabaseFileWatcher(rootDir.getPath()))
          .d(1L, TimeUnit.SECONDS)
          .a(c.h.e.a(Executors.newSingleThreadExecutor()))
          .a(new c.c.b_2<File>() {
            @Override
            public void a(File file) {
              DatabaseManager.backupFile(file, backupDir);
            }
          });
      } else {
        subscription = null;
      }
    } else {
      subscription = null;
    }

    this.daoMaster = new DaoMaster(
      new DatabaseOpenHelper(application, databasePath, null).getWritableDatabase());
    this.daoSession = daoMaster.b();
  }

  /**
   * Notify all waiters.
   */
  public static void notifyWaiters() {
    synchronized (LOCK) {
      LOCK.notifyAll();
    }
  }

  /**
   * Open or create database.
   */
  public static void init(final Application application) {
    synchronized (LOCK) {
      if (instance == null) {
        c.b_2.a(new c.b_2.b_3<DatabaseManager>() {
          @Override
          public void a(f_2<? super DatabaseManager> sub) {
            sub.d();
            sub.a_(new DatabaseManager(application));
            sub.c();
          }
        })
          .b(c.h.e.c())
          .a(c.h.e.b())
          .a(new c.c.b_2<DatabaseManager>() {
            @Override
            public void a(DatabaseManager instance0) {
              synchronized (LOCK) {
                DatabaseManager.instance = instance0;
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
   * @param activity the {@link com.trello.rxlifecycle.components.a.a_2} on which lifecycle we should base the
   * query on
   * @param daoClass the database entity class
   * @param onCall the query function, we will actually issue the query with
   * this
   * @param callback the callback on which we will get the result
   */
  public static <D extends a.a.a.a_2<M, ?>, M, R> void queryFromActivity(
    com.trello.rxlifecycle.components.a.a_2 activity, Class<M> daoClass,
    DatabaseManager.DaoFunction<D, R> onCall, DatabaseManager.ResultCallback<R> callback) {
    DatabaseManager.queryInternal(activity, daoClass, onCall, callback);
  }

  /**
   * Restore database from an encrypted backup; the callback receives the restored database file.
   */
  public static void restoreBackup(final com.trello.rxlifecycle.components.a.a_2 activity, final String backupAbsolutePath,
    final String password, final ResultCallback<File> callback,
    final ResultCallback<Throwable> errorCallback) {
    DatabaseManager.restoreBackupInternal(activity, backupAbsolutePath, password, callback,
      errorCallback);
  }

  /**
   * Back up the database into an encrypted zip file; the callback receives that file.
   */
  public static void backupDatabase(com.trello.rxlifecycle.components.a.a_2 activity, String password,
    ResultCallback<File> callback) {
    DatabaseManager.backupInternal(activity, password, callback);
  }

  /**
   * Issue a query on the given {@link DaoFunction}.
   *
   * @param fragment the {@link com.trello.rxlifecycle.components.a.c_2} on which lifecycle
   * we should base the query on
   * @param daoClass the database entity class
   * @param onCall the query function, we will actually issue the query with
   * this
   * @param callback the callback on which we will get the result
   */
  public static <D extends a.a.a.a_2<M, ?>, M, R> void queryFromFragment(
    com.trello.rxlifecycle.components.a.c_2 fragment, Class<M> daoClass, DatabaseManager.DaoFunction<D, R> onCall,
    DatabaseManager.ResultCallback<R> callback) {
    DatabaseManager.queryInternal(fragment, daoClass, onCall, callback);
  }

  /**
   * Copy all files with given suffix.
   *
   * @param from from directory
   * @param to to directory
   * @param suffix suffix filter
   */
  private static void copyMatchingFiles(File from, File to, final String suffix) {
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
          com.b.a.e.a(e.getMessage());
        }
      }
    }
  }

  /**
   * Query from an activity or fragment, and callback to the specific
   * {@link DaoFunction}.
   *
   * @param object activity or fragment called from
   * @param daoClass the dao class to get
   * @param onCall our query function
   * @param callback callback handle result
   */
  private static <D extends a.a.a.a_2<M, ?>, M, R> void queryInternal(
    final Object object, final Class<M> daoClass, final DatabaseManager.DaoFunction<D, R> onCall,
    final DatabaseManager.ResultCallback<R> callback) {
    // The application
    final Application application;

    // Lifecycle from RxLifecycle
    c.b_2.e lifecycle;
    if (object instanceof com.trello.rxlifecycle.components.a.a_2) {
      com.trello.rxlifecycle.components.a.a_2 activity = (com.trello.rxlifecycle.components.a.a_2) object;
      application = activity.getApplication();
      lifecycle = activity.a(com.trello.rxlifecycle.a_2.DESTROY);
    } else if (object instanceof com.trello.rxlifecycle.components.a.c_2) {
      com.trello.rxlifecycle.components.a.c_2 fragment = (com.trello.rxlifecycle.components.a.c_2) object;
      if (fragment.j() == null) {
        return;
      }
      application = fragment.j().getApplication();
      lifecycle = fragment.a(com.trello.rxlifecycle.b_2.DESTROY_VIEW);
    } else {
      throw new RuntimeException("Class Error");
    }

    c.b_2.a(new c.b_2.b_3<DatabaseManager>() {
      @Override
      public void a(f_2<? super DatabaseManager> sub) {
        sub.d();
        try {
          sub.a_(DatabaseManager.getInstance());
          sub.c();
        } catch (InterruptedException e) {
          sub.a_(e);
        }
      }
    })
      .b(c.h.e.c())
      .a(c.h.e.b())
      // Map the current DatabaseManager to current dao
      .d(new c.c.e<DatabaseManager, D>() {
        @Override
        public D a(DatabaseManager databaseManager) {
          return (D) databaseManager.getDao(daoClass);
        }
      })
      .a(c.h.e.c())
      // Run the query
      .d(onCall)
      // Bind to the lifecycle
      .a(lifecycle)
      .a(c.h.e.b())
      // Return another observable when encountered an unexpected error
      .f(new c.c.e<c.b_2<? extends Throwable>, c.b_2<?>>() {
        @Override
        public c.b_2<?> a(c.b_2<? extends Throwable> observable) {
          return observable.a(new c.c.e<Throwable, c.b_2<?>>() {
            @Override
            public c.b_2<?> a(Throwable throwable) {
              // Deal with the databases corrupt case
              c.b_2<?> onCatch;
              if (throwable instanceof SQLiteDiskIOException
                || throwable instanceof SQLiteException) {
                try {
                  DatabaseManager.resetDatabase(application);
                  onCatch = c.b_2.a((Object) null);
                } catch (RuntimeException | InterruptedException e) {
                  onCatch = c.b_2.a(e);
                }
              } else {
                onCatch = c.b_2.a(throwable);
              }
              // Return the Observable
              return onCatch;
            }
          });
        }
      })
      // Handle exception
      .a(c.h.e.b())
      .e(new c.c.e<Throwable, R>() {
        @Override
        public R a(Throwable throwable) {
          com.b.a.e.a("throwable:" + throwable);
          return null;
        }
      })
      .a(c.a.b.a_2.a())
      // Do our callback
      .a(callback);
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
    c.b_2.e lifecycle;
    if (object instanceof com.trello.rxlifecycle.components.a.a_2) {
      com.trello.rxlifecycle.components.a.a_2 activity = (com.trello.rxlifecycle.components.a.a_2) object;
      application = activity.getApplication();
      lifecycle = activity.a(com.trello.rxlifecycle.a_2.DESTROY);
    } else if (object instanceof com.trello.rxlifecycle.components.a.c_2) {
      com.trello.rxlifecycle.components.a.c_2 fragment = (com.trello.rxlifecycle.components.a.c_2) object;
      if (fragment.j() == null) {
        return;
      }
      application = fragment.j().getApplication();
      lifecycle = fragment.a(com.trello.rxlifecycle.b_2.DESTROY_VIEW);
    } else {
      throw new RuntimeException("Class Error");
    }

    c.b_2.a(new c.b_2.b_3<b.a.a.a.c_2>() {
      @Override
      public void a(f_2<? super b.a.a.a.c_2> subscriber) {
        try {
          subscriber.a_(new b.a.a.a.c_2(backupAbsolutePath));
          subscriber.c();
        } catch (b.a.a.c.a_2 e) {
          subscriber.a_(e);
        }
      }
    })
      .b(c.h.e.c())
      .a(c.h.e.c())
      // Permission check
      .b(new c.c.e<b.a.a.a.c_2, Boolean>() {
        @Override
        public Boolean a(b.a.a.a.c_2 zipFile) {
          return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
            && (android.support.v4.b.a_2.a(application,
            Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED)
            && (android.support.v4.b.a_2.a(application,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED);
        }
      })
      // Restore Database files
      .d(new c.c.e<b.a.a.a.c_2, File>() {
        @Override
        public File a(b.a.a.a.c_2 zipFile) {
          File targetFile;
          File previousDatabaseFile;
          String timeStamp = "." + System.currentTimeMillis();
          previousDatabaseFile = new File(DatabaseManager.getDatabaseFilePath(application) + timeStamp);
          if (!previousDatabaseFile.exists() ||
            (previousDatabaseFile.exists() && DatabaseManager.deleteRecursively(
              previousDatabaseFile))) {
            try {
              if (zipFile.a()) {
                zipFile.a(password);
              }
              zipFile.a(previousDatabaseFile.getName().substring(0,
                previousDatabaseFile.getName().lastIndexOf(timeStamp)), previousDatabaseFile.getParent(), null,
                previousDatabaseFile.getName());
              targetFile = previousDatabaseFile;
            } catch (b.a.a.c.a_2 e) {
              com.b.a.e.a(e.getMessage());
              targetFile = null;
            }
          } else {
            targetFile = null;
          }
          return targetFile;
        }
      })
      // Reset databases
      .d(new c.c.e<File, File>() {
        @Override
        public File a(File backupFile) {
          File newDatabaseFile;
          boolean reset;
          File currentDatabaseFile;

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
            SystemClock.sleep(2000);
            try {
              DatabaseManager.resetDatabase(application);
              while (DatabaseManager.reinitializing) {
                SystemClock.sleep(1000);
              }
              SystemClock.sleep(1000);
            } catch (InterruptedException e) {
              com.b.a.e.a(e.getMessage());
              return null;
            }
            return newDatabaseFile;
          } else {
            return null;
          }
        }
      })
      // Bind to the lifecycle
      .a(lifecycle)
      .a(c.a.b.a_2.a())
      // Do our callback or get exception
      .a(callback, errorCallback);
  }

  private static void backupInternal(Object object, final String password,
    final ResultCallback<File> callback) {
    // Lifecycle from RxLifecycle and Context
    final Context context;
    c.b_2.e lifecycle;
    if (object instanceof com.trello.rxlifecycle.components.a.a_2) {
      com.trello.rxlifecycle.components.a.a_2 activity = (com.trello.rxlifecycle.components.a.a_2) object;
      context = activity.getApplicationContext();
      lifecycle = activity.a(com.trello.rxlifecycle.a_2.DESTROY);
    } else if (object instanceof com.trello.rxlifecycle.components.a.c_2) {
      com.trello.rxlifecycle.components.a.c_2 fragment = (com.trello.rxlifecycle.components.a.c_2) object;
      if (fragment.j() == null) {
        return;
      }
      context = fragment.j().getApplicationContext();
      lifecycle = fragment.a(com.trello.rxlifecycle.b_2.DESTROY_VIEW);
    } else {
      throw new RuntimeException("Class Error");
    }

    c.b_2.a(DatabaseManager.getDatabasePath(context))
      .b(c.h.e.c())
      .a(c.h.e.c())
      // Permission check
      .b(new c.c.e<String, Boolean>() {
        @Override
        public Boolean a(String databasePath) {
          return DatabaseManager.isPathValid(databasePath)
            && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
            && (android.support.v4.b.a_2.a(context,
            Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED)
            && (android.support.v4.b.a_2.a(context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED);
        }
      })
      // Map to source file
      .d(new c.c.e<String, File>() {
        @Override
        public File a(String databasePath) {
          return new File(databasePath);
        }
      })
      .b(new c.c.e<File, Boolean>() {
        @Override
        public Boolean a(File sourceFile) {
          return (sourceFile != null && sourceFile.exists() && sourceFile.isFile()
            && sourceFile.canRead());
        }
      })
      // Compress database file in a supported zip format and return the file
      // compressed
      .d(new c.c.e<File, File>() {
        @Override
        public File a(File sourceFile) {
          File destFile;

          String destFilePath = sourceFile.getPath();
          destFilePath = destFilePath.substring(0, destFilePath.lastIndexOf(".")) + ".encrypted";
          File targetFile = new File(destFilePath);
          if (!targetFile.exists() ||
            (targetFile.exists() && DatabaseManager.deleteRecursively(targetFile))) {
            try {
              b.a.a.a.c_2 zipFile = new b.a.a.a.c_2(targetFile);
              m zipParameters = new m();
              zipParameters.a(8);
              zipParameters.c(5);
              zipParameters.a(true);
              zipParameters.b(99);
              zipParameters.d(3);
              zipParameters.a(password);
              zipFile.a(sourceFile, zipParameters);
              destFile = zipFile.b();
            } catch (b.a.a.c.a_2 e) {
              com.b.a.e.a(e.getMessage());
              destFile = null;
            }
          } else {
            destFile = null;
          }

          return destFile;
        }
      })
      .a(lifecycle)
      .a(c.a.b.a_2.a())
      // Do the callback
      .a(callback);
  }

  /**
   * Prohibit use from main thread. Await for database init.
   *
   * @return the singleton
   */
  public static DatabaseManager getInstance() throws InterruptedException {

    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new RuntimeException("Can't perform SQLite database operation on main thread.");
    }

    synchronized (LOCK) {
      if (instance == null) {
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
    FileInputStream nioFrom = null;
    FileOutputStream nioTo = null;
    if (sourceFile != null && sourceFile.exists() && sourceFile.isFile()) {
      File backupFile = new File(backupDir, sourceFile.getName() + "." + System.currentTimeMillis());
      try {
        nioFrom = new FileInputStream(sourceFile);
        nioTo = new FileOutputStream(backupFile);
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = nioFrom.read(buffer)) > 0) {
          nioTo.write(buffer, 0, bytesRead);
        }
        if (backupFile.exists() && backupFile.isFile()) {
          File destFile =
            new File(backupFile.getPath().substring(0, backupFile.getPath().lastIndexOf(".")));
          if (destFile.exists()) {
            DatabaseManager.deleteRecursively(destFile);
          }
          backupFile.renameTo(destFile);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      } finally {
        try {
          if (nioFrom != null) {
            nioFrom.close();
          }
          if (nioTo != null) {
            nioTo.close();
          }
        } catch (Exception e) {
          com.b.a.e.a(e.getMessage());
        }
      }
    }
  }

  private static boolean deleteRecursively(File file) {
    if (file.isDirectory()) {
      for (File f : file.listFiles()) {
        DatabaseManager.deleteRecursively(f);
      }
    }
    return file.delete();
  }

  private static boolean isPathValid(String databasePath) {
    return !TextUtils.isEmpty(databasePath) && databasePath.contains(File.separator);
  }

  private static String getDatabasePath(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
      .getString(PROPERTY_DATABASE_PATH, null);
  }

  private static void resetDatabase(Application application) throws InterruptedException {
    synchronized (LOCK) {
      if (reinitializing) {
        throw new RuntimeException("SQLiteDiskIOException/SQLiteException");
      }
      DatabaseManager databaseManager = DatabaseManager.getInstance();
      databaseManager.getDaoSession().a();
      databaseManager.getDaoMaster().a().close();
      if (subscription != null) {
        subscription.f_();
        subscription = null;
      }
      instance = null;
      reinitializing = true;
      DatabaseManager.init(application);
    }
  }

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

    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new RuntimeException("Can't perform SQLite database operation on main thread.");
    }

    return daoSession;
  }

  /**
   * Get a dao object, which can be query on.
   *
   * @param daoClass the dao class to get
   * @return the dao object inject with database
   */
  private <M> a.a.a.a_2<?, ?> getDao(Class<M> daoClass) {
    return daoSession.a(daoClass);
  }

  /**
   * Open helper that ignores schema upgrades.
   */
  private static final class DatabaseOpenHelper extends DaoMaster.OpenHelper {

    public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
      super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
  }

  /**
   * A file watcher written in RX manner.
   */
  private static final class DatabaseFileWatcher
    implements c.b_2.b_3<File> {

    final String path;

    DatabaseFileWatcher(String path) {
      this.path = path;
    }

    @Override
    public void a(final f_2<? super File> subscriber) {
      final FileObserver observer = new FileObserver(path, FileObserver.MODIFY) {
        @Override
        public void onEvent(int event, String s) {
          if (!subscriber.b()) {
            if (!TextUtils.isEmpty(s) && s.endsWith(DATABASE_NAME)) {
              if (!subscriber.b()) {
                subscriber.a_(new File(path + File.separator + s));
              }
            }
          }
        }
      };
      observer.startWatching();

      subscriber.a(new g_2() {
        @Override
        public boolean b() {
          return false;
        }

        @Override
        public void f_() {
          observer.stopWatching();
        }
      });
    }
  }

  /**
   * A query function run against a dao.
   *
   * @param <T> I/O type
   * @param <R> result type
   */
  public static interface DaoFunction<T, R> extends c.c.e<T, R> {

  }

  /**
   * Handle callback.
   *
   * @param <T> type of the parameter of the method
   */
  public static interface ResultCallback<T> extends c.c.b_2<T> {

  }
}
