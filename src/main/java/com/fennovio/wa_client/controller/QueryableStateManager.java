/*
 * Carries out the connection events reported by FlakyConnectionManager for a list of registered
 * QueryableState objects and the shared message queue. A full disconnect flushes the queues and
 * resets each state. A new connection flushes, then resets each state and asks it to query again.
 * A resumed connection keeps queues and state and only asks for queries. Every method is
 * synchronized on this manager, so registration changes cannot interleave with a notification pass
 * from another thread.
 */
package com.fennovio.wa_client.controller;

import android.util.Log;

import com.fennovio.wa_client.fcu.model.ImprovedAsyncMessageQueue;
import com.fennovio.wa_client.fcu.model.QueryableState;

import java.util.Vector;

public class QueryableStateManager implements FlakyConnectionManager.QueueAndAttributeManager {

    private Vector<QueryableState> queryableStates = new Vector<QueryableState>();
    private ImprovedAsyncMessageQueue queue;

    public QueryableStateManager(ImprovedAsyncMessageQueue queue) {
        this.queue = queue;
    }

    public synchronized void registerQueryableState(QueryableState q) {
        // Duplicates are skipped, so each state is notified at most once per event.
        if (!queryableStates.contains(q)) {
            queryableStates.add(q);
        }
    }

    public synchronized void unregisterQueryableState(QueryableState q) {
        queryableStates.remove(q);
    }

    public synchronized void fullDisconnect() {
        Log.i(TAG,"Notifying " + queryableStates.size() + " queryable states to perform a reset because we have disconnected.");
        queue.flushAllQueues();
        for (QueryableState q : queryableStates) {
            q.resetInternalState();
        }
    }

    public synchronized void newConnection() {
        // Flushes first, as fullDisconnect does; each state is then reset before its own query is
        // requested.
        queue.flushAllQueues();
        Log.i(TAG,"Notifying " + queryableStates.size() + " queryable states to perform a reset and state query!");
        for (QueryableState q : queryableStates) {
            q.resetInternalState();
            q.requestStateQuery();
        }
    }

    public synchronized void resumedConnection() {
        Log.i(TAG,"Notifying " + queryableStates.size() + " queryable states to perform a state query.");
        for (QueryableState q : queryableStates) {
            q.requestStateQuery();
        }
    }
    private static final String TAG = QueryableStateManager.class.getSimpleName();
}
