/*
 * Result events of an invite message send. Each is made only through its Builder, whose
 * constructor reference turns the builder's values into the event.
 */
package com.taptap.sdk.relation.lite.internal.track

class InviteMessageSendSuccessEvent private constructor(builder: TrackEventBuilder<InviteMessageSendSuccessEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<InviteMessageSendSuccessEvent>(::InviteMessageSendSuccessEvent)
}

class InviteMessageSendFailEvent private constructor(builder: TrackEventBuilder<InviteMessageSendFailEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<InviteMessageSendFailEvent>(::InviteMessageSendFailEvent)
}
