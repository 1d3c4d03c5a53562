/*
 * Defines a memberless class; only its type distinguishes one instance from others.
 */
package com.braderel.douyaorg.utils.EventMessage

class EventRefreshRewardList {
}
