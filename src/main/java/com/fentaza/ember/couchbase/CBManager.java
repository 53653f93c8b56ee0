/*
 * Wraps one Couchbase Lite database, which the constructor opens with a view keyed by each
 * document's "date" field. Every read goes through that view in descending order, and each query
 * result replaces the static cachedMeasurements list that all instances share. Writes create,
 * merge into or delete documents and report success as a boolean, printing a
 * CouchbaseLiteException and returning false on failure. Replication runs a continuous push and
 * pull pair that share one session cookie; migrate runs a single pull and settles its promise when
 * that pull stops. closeDB stops replication before closing the database and then the manager.
 */
package com.fentaza.ember.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.Replication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * The measurements store: a Couchbase Lite database, replicated with the Sync Gateway.
 */
public class CBManager {
    private static final String DATABASE_NAME = "measurements";
    private static final String MEASUREMENTS_BY_DATE = "measurementsByDate";
    private static final String SYNC_SESSION_COOKIE = "SyncGatewaySession";
    /**
     * One year in milliseconds, 365 * 24 * 60 * 60 * 1000 = 31,536,000,000; the L keeps the
     * product in long, since an int product would overflow past 2^31.
     */
    private static final long SYNC_SESSION_DURATION = 365L * 24 * 60 * 60 * 1000;

    /**
     * Static, so shared by every instance; each query replaces the list wholesale rather than
     * changing it.
     */
    private static ArrayList<Map> cachedMeasurements = new ArrayList<>();

    private Manager manager;
    private Database database;
    private Replication pushReplication;
    private Replication pullReplication;

    public CBManager(AndroidContext context) throws IOException, CouchbaseLiteException {
        manager = new Manager(context, Manager.DEFAULT_OPTIONS);
        database = manager.getDatabase(DATABASE_NAME);
        // Only documents with a non-null "date" get a row, so documents without one are left out
        // of every query and of deleteAllMeasurements; "1" is the map function's version, which
        // Couchbase Lite uses to tell when the index must be rebuilt.
        database.getView(MEASUREMENTS_BY_DATE).setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                if (document.get("date") != null) {
                    emitter.emit(document.get("date"), null);
                }
            }
        }, "1");
    }

    public CBManager(AndroidContext context, String syncUrl, String syncKey) throws IOException, CouchbaseLiteException {
        // Opens the database first, then starts replication, so a malformed syncUrl fails this
        // constructor.
        this(context);
        startReplication(syncUrl, syncKey);
    }

    /**
     * The measurements that the last query read, newest first.
     */
    public static ArrayList<Map> getCachedMeasurements() {
        return cachedMeasurements;
    }

    /**
     * Replicates the database continuously, both ways, with the Sync Gateway at syncUrl,
     * syncKey being the session that the gateway knows this user by.
     */
    public void startReplication(String syncUrl, String syncKey) throws MalformedURLException {
        // Stopping any running pair first means a second call replaces the replicators instead of
        // adding another pair.
        stopReplication();
        URL url = new URL(syncUrl);
        pushReplication = database.createPushReplication(url);
        pullReplication = database.createPullReplication(url);
        Date expiration = new Date(System.currentTimeMillis() + SYNC_SESSION_DURATION);
        for (Replication replication : new Replication[]{pushReplication, pullReplication}) {
            replication.setContinuous(true);
            // The cookie is set for path "/" with the secure and httpOnly flags both false,
            // expiring one year from now.
            replication.setCookie(SYNC_SESSION_COOKIE, syncKey, "/", expiration, false, false);
            replication.start();
        }
    }

    private void stopReplication() {
        // Both replicators are assigned together in startReplication, so checking push alone
        // covers pull.
        if (pushReplication != null) {
            pushReplication.stop();
            pullReplication.stop();
        }
    }

    public void closeDB() {
        // Replication is stopped before the database and the manager close.
        stopReplication();
        database.close();
        manager.close();
    }

    private ArrayList<Map> queryMeasurements() throws CouchbaseLiteException {
        Query query = database.getView(MEASUREMENTS_BY_DATE).createQuery();
        // The view's key is the date, so rows come newest first when dates sort in time order, as
        // ISO 8601 strings do.
        query.setDescending(true);
        ArrayList<Map> measurements = new ArrayList<>();
        for (QueryRow row : query.run()) {
            // Each row gives the full document properties, including _id and _rev, which
            // updateMeasurement and deleteAllMeasurements rely on.
            measurements.add(row.getDocument().getProperties());
        }
        cachedMeasurements = measurements;
        return measurements;
    }

    public Observable<ArrayList<Map>> getMeasurements() {
        // fromCallable runs the query only on subscription, once per subscriber, and turns a
        // CouchbaseLiteException into onError.
        return Observable.fromCallable(new Callable<ArrayList<Map>>() {
            @Override
            public ArrayList<Map> call() throws CouchbaseLiteException {
                return queryMeasurements();
            }
        });
    }

    /**
     * Emits the measurements again after each change of the database.
     */
    public Observable<ArrayList> measurementsChanged() {
        return Observable.create(new Observable.OnSubscribe<ArrayList>() {
            @Override
            public void call(final Subscriber<? super ArrayList> subscriber) {
                final Database.ChangeListener listener = new Database.ChangeListener() {
                    @Override
                    public void changed(Database.ChangeEvent event) {
                        try {
                            // Every database change, whatever the document, reruns the whole
                            // query.
                            subscriber.onNext(queryMeasurements());
                        } catch (CouchbaseLiteException e) {
                            subscriber.onError(e);
                        }
                    }
                };
                database.addChangeListener(listener);
                // Unsubscribing removes the change listener, so no queries run after it.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        database.removeChangeListener(listener);
                    }
                }));
            }
        });
    }

    public boolean saveMeasurement(ReadableMap measurement, ReadableArray dataPoints) {
        Map<String, Object> properties = measurement.toHashMap();
        if (dataPoints != null) {
            // dataPoints is stored under "dataPoints", replacing any such key in measurement; null
            // leaves the properties as given.
            properties.put("dataPoints", dataPoints.toArrayList());
        }
        try {
            // createDocument makes a new id on each call, so saving the same measurement twice
            // stores two documents.
            database.createDocument().putProperties(properties);
            return true;
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean updateMeasurement(ReadableMap measurement) {
        final HashMap<String, Object> fields = measurement.toHashMap();
        Document document = database.getExistingDocument((String) fields.get("_id"));
        // No document with that _id: nothing is written and the result is false.
        if (document == null) {
            return false;
        }
        // _id and _rev are taken out so they are not merged as user properties; the remaining
        // fields overwrite the same keys and other keys stay, so a stored {date, value 14} updated
        // with {_id, value 13} becomes {date, value 13}.
        fields.remove("_id");
        fields.remove("_rev");
        try {
            document.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    Map<String, Object> properties = newRevision.getUserProperties();
                    properties.putAll(fields);
                    newRevision.setUserProperties(properties);
                    // Returning true has the new revision saved.
                    return true;
                }
            });
            return true;
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean deleteMeasurement(String id) {
        Document document = database.getExistingDocument(id);
        try {
            // false when the document does not exist, otherwise the result of delete.
            return document != null && document.delete();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void deleteAllMeasurements(ReactApplicationContext context, Promise promise) throws CouchbaseLiteException {
        // Deletes the documents the view returns; a CouchbaseLiteException on any delete leaves
        // the method with earlier deletions kept, before the cache is cleared or the promise
        // resolved.
        for (Map measurement : queryMeasurements()) {
            database.getDocument((String) measurement.get("_id")).delete();
        }
        cachedMeasurements = new ArrayList<>();
        promise.resolve(true);
    }

    /**
     * Pulls the store at url into this database once.
     */
    public void migrate(String url, final Promise promise) throws CouchbaseLiteException {
        final Replication migration;
        try {
            // A malformed url is rethrown as a CouchbaseLiteException with status 400.
            migration = database.createPullReplication(new URL(url));
        } catch (MalformedURLException e) {
            throw new CouchbaseLiteException(e, 400);
        }
        migration.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                // The pull is not set continuous, so it stops once caught up; only the stopped
                // status settles the promise, and the listener removes itself so that happens
                // once.
                if (event.getStatus() != Replication.ReplicationStatus.REPLICATION_STOPPED) {
                    return;
                }
                migration.removeChangeListener(this);
                if (migration.getLastError() != null) {
                    promise.reject(migration.getLastError());
                } else {
                    promise.resolve(true);
                }
            }
        });
        migration.start();
    }
}
