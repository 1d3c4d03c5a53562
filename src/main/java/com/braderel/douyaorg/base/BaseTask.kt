/*
 * Runs subclass work in an AsyncTask and reports to a Callback: run executes in the background,
 * and its result, error or progress is handed on from onPostExecute and onProgressUpdate.
 */
package com.braderel.douyaorg.base

import android.os.AsyncTask

abstract class BaseTask<Params, Progress, Result>(private val callback: Callback<Result, Progress>) : AsyncTask<Params, Progress, Result>() {

    interface Callback <T, K> {
        fun onSuccess(r: T)
        fun onProgress(vararg p: K)
        fun onError(e: Throwable)
    }

    private var thrown: Throwable? = null

    /**
     * Any exception from run is kept in thrown, and null is returned instead.
     */
    override fun doInBackground(vararg ps: Params): Result? {
        return try {
            run(*ps)
        } catch (e: Throwable) {
            thrown = e
            null
        }
    }

    abstract fun run(vararg ps: Params): Result

    override fun onPostExecute(result: Result) {
        // thrown decides the branch, so a run that returns null still counts as success.
        if (thrown == null) { callback.onSuccess(result) } else { callback.onError(thrown!!) }
    }

    override fun onProgressUpdate(vararg values: Progress) {
        callback.onProgress(*values)
    }

}
