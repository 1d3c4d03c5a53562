/*
 * Lets a caller request a named action, with optional JSON parameters.
 */
package com.braderel.douyaorg.base

import org.json.JSONObject

interface ActionBroker {

    fun doAction(action: String, params: JSONObject? = null)

}
