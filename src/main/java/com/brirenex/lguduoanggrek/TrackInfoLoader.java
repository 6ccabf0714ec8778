package com.brirenex.lguduoanggrek;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so that a screen can hold whichever one runs in one field
 * and cancel it with cancel(true). A cancelled task delivers nothing.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
