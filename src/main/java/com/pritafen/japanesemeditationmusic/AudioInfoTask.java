package com.pritafen.japanesemeditationmusic;

import android.os.AsyncTask;

/**
 * A track-info lookup: a live stream's statistics (ShoutcastInfoTask) or a file's tags
 * (AssetInfoTask, RemoteInfoLoader). A screen keeps its running lookup in one field of this type
 * and stops it with cancel(true); a cancelled lookup calls nothing back.
 */
public abstract class AudioInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
