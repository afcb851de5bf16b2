package com.ralsator.sourateyasinsudais;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups (TrackInfoLoader, AssetInfoLoader, RemoteInfoLoader),
 * so a screen keeps whichever runs in one field and can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
