/*
 * Supplies the API client and the REST endpoint descriptor (method, name, args, id, action) used
 * for requests.
 */
package com.braderel.douyaorg.base

import com.braderel.douyaorg.utils.net.YfApi

interface SomethingWithRestApi {
    fun getAPI(): YfApi
    fun getApiREST(): ApiREST

    class ApiREST(val method: Int, var name: String, val args: Map<String, String>? = null,var id: Int? =
            null, val action: String? = null)
}
