/*
 * Holds a process-wide set of connectivity listeners that the network receiver calls in turn;
 * registering one twice keeps a single entry, and call order is unspecified.
 */
package com.braderel.douyaorg.utils.net

class NetStatusHandler{

    companion object {

        private val list = HashSet<NetStatusChange>()

        fun register(action: NetStatusChange) {
            list.add(action)
        }

        fun unRegister(action: NetStatusChange) {
            list.remove(action)
        }

        fun clear() {
            list.clear()
        }

        fun iterator():Iterator<NetStatusChange>{
            return list.iterator()
        }
    }



}
