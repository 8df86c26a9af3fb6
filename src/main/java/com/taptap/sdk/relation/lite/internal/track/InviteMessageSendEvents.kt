package com.taptap.sdk.relation.lite.internal.track

class InviteMessageSendSuccessEvent private constructor(b: TrackEventBuilder<InviteMessageSendSuccessEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<InviteMessageSendSuccessEvent>(::InviteMessageSendSuccessEvent)
}

class InviteMessageSendFailEvent private constructor(b: TrackEventBuilder<InviteMessageSendFailEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<InviteMessageSendFailEvent>(::InviteMessageSendFailEvent)
}
