/*
 * Receives upload progress as total and sent byte counts.
 */
package com.braderel.douyaorg.utils.net

interface HttpProgressListener {
    fun onProgressChange(totalSize:Long, currSize:Long)
}
