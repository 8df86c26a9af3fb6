/*
 * Events are made in three steps. A subclass Builder hands its private constructor to
 * TrackEventBuilder, and the caller chains setters and calls build. BaseTrackEvent then reads the
 * builder's values once into properties that submit passes to RelationLiteTracker.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

/** A business event, reported by [submit]. */
interface TrackEvent {
    val action: String
    val page: String
    val ctx: Map<String, String>
    val objectType: String
    val extras: Map<String, String>
    val args: Map<String, String>

    fun submit()
}

/** The Builder of each event: a repeated key keeps the last value; build() makes the event. */
open class TrackEventBuilder<E>(private val make: (TrackEventBuilder<E>) -> E) {
    /**
     * Unset fields stay empty strings and empty maps.
     */
    internal var action = ""
    internal var page = ""
    internal var objectType = ""
    internal var ctx = mapOf<String, String>()
    internal var extras = mapOf<String, String>()
    internal var args = mapOf<String, String>()

    fun action(action: String) = apply { this.action = action }

    fun page(page: String) = apply { this.page = page }

    fun objectType(value: String) = apply { objectType = value }

    /**
     * Each put swaps in a new map rather than changing the old one, so an event built earlier
     * keeps the maps it was given even if the builder is used again.
     */
    fun putCtx(key: String, value: String) = apply { ctx = ctx + (key to value) }

    fun putExtras(key: String, value: String) = apply { extras = extras + (key to value) }

    fun putArgs(key: String, value: String) = apply { args = args + (key to value) }

    fun build(): E = make(this)
}

/** An event built by a [TrackEventBuilder]; submit hands copies of its maps to the tracker. */
abstract class BaseTrackEvent(builder: TrackEventBuilder<*>) : TrackEvent {
    override val action = builder.action
    override val page = builder.page
    override val ctx = builder.ctx
    override val objectType = builder.objectType
    override val extras = builder.extras
    override val args = builder.args

    override fun submit() {
        RelationLiteTracker.track(action, page, objectType, ctx.toMutableMap(), args.toMutableMap(), extras.toMutableMap())
    }
}
