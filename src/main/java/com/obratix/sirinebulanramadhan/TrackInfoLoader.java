package com.obratix.sirinebulanramadhan;

import android.os.AsyncTask;

/**
 * Common type of the tasks that fetch the information shown in the track info dialog, so that a
 * screen can keep and cancel whichever one runs.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
