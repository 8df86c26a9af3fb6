/*
 * Holds the fields of one tracking event and sends them in submit to RelationLiteTracker.track,
 * copying ctx, args and extras into mutable maps. Instances come from the nested Builder, whose
 * values build passes through the private constructor.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class UserCardUnfollowBtnExposeEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>,
) : TrackEvent {

    /**
     * Any field left unset stays an empty string or an empty map. Each put call replaces the map
     * with a new one holding the added pair, so a repeated key keeps the last value:
     * putArgs("a","1").putArgs("a","2") gives a=2.
     */
    class Builder {
        internal var action = ""
            private set
        internal var page = ""
            private set
        internal var objectType = ""
            private set
        internal var ctx = mapOf<String, String>()
            private set
        internal var extras = mapOf<String, String>()
            private set
        internal var args = mapOf<String, String>()
            private set

        fun action(action: String) = this.apply { this.action = action }

        fun page(page: String) = this.apply { this.page = page }

        fun putCtx(key: String, value: String) = this.apply { ctx = ctx.plus(key to value) }

        fun objectType(value: String) = this.apply { objectType = value }

        fun putExtras(key: String, value: String) = this.apply { extras = extras.plus(key to value) }

        fun putArgs(key: String, value: String) = this.apply { args = args.plus(key to value) }

        fun build() = UserCardUnfollowBtnExposeEvent(this)
    }

    private constructor(builder: Builder) : this(
        builder.action,
        builder.page,
        builder.ctx,
        builder.objectType,
        builder.extras,
        builder.args
    )

    override fun submit() {
        RelationLiteTracker.track(
            action,
            page,
            objectType,
            ctx.toMutableMap(),
            args.toMutableMap(),
            extras.toMutableMap()
        )
    }
}
