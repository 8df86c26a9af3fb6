package com.taptap.sdk.relation.lite.internal

/**
 * Relation Callback
 */
public interface TapTapRelationLiteCallback {

    /**
     * onRelationLiteResult
     * @param code code
     */
    public fun onRelationLiteResult(code:Int){}
}
