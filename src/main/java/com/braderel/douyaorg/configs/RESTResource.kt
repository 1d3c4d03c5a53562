/*
 * Collects REST resource names as strings in a companion object; each has a private setter and
 * nothing here assigns them, so they keep their initial values.
 */
package com.braderel.douyaorg.configs

class RESTResource {
    companion object {
        var AGENCY_ORDER: String = "agency_order"
            private set
        var AGENCY_PRICING_PLAN: String = "agency_pricing_plan"
            private set
        var AGENCY_PRICING_PLAN_RULE: String = "agency_pricing_plan_rule"
            private set
        var REPORT: String = "report"
            private set
        var AGENCY: String = "agency"
            private set
        var CONFERENCE_POST: String = "conference_post"
            private set
        var GOODS: String = "goods"
            private set
        var GOODS_SKU_AGENCY_DETAIL: String = "goods_sku_agency_detail"
            private set
        var GOODS_CATEGORY: String = "goods_category"
            private set
        var GOODS_INVENTORY_TRANSACTION: String = "goods_inventory_transaction"
            private set
        var GOODS_SHARE_LOG: String = "goods_share_log"
            private set
        var HIGOLD_COIN_TRANSACTION: String = "higold_coin_transaction"
            private set
        var INSTITUTION: String = "institution"
            private set
        var MEMBER: String = "member"
            private set
        var MEMBER_ROLE: String = "member_role"
            private set
        var POST: String = "post"
            private set
        var STORE: String = "store"
            private set
        var STORE_CART_DETAIL: String = "store_cart_detail"
            private set
        var AGENCY_CART_DETAIL: String = "agency_cart_detail"
            private set
        var STORE_ORDER: String = "store_order"
            private set
        var SYSTEM_NOTICE: String = "system_notice"
            private set
        var SEARCH_KEYWORD: String = "search_keyword"
            private set
        var INSTITUTION_ADDRESS: String = "institution_address"
            private set
        var VERSION: String = "version"
            private set
        var USER: String = "user"
            private set
        var HOME: String = "home"
            private set
        /**
         * Unlike the other names, this value is capitalized, and it is kept exactly as written.
         */
        var OPTION: String = "Option"
            private set
        /**
         * FILE and IMAGE hold two-segment paths with a slash instead of a single name.
         */
        var FILE: String = "file/upload"
            private set
        var IMAGE: String = "image/upload"
            private set
        var REWARD: String = "reward"
            private set
        var EVENT: String = "event"
            private set
        var EVENT_REVIEW: String = "event_review"
            private set
        var MESSAGE: String = "message"
            private set
        var USER_ACCOUNT: String = "user_account"
            private set
        var APP: String = "app"
            private set
    }
}
