/*
 * Event list tab that keeps the base getStatus unchanged.
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentEventListBase

class FragmentEventList1: FragmentEventListBase()
