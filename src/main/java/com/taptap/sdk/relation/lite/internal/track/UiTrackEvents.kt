package com.taptap.sdk.relation.lite.internal.track

// The events of the invite lists and the user card; each is built and submitted like the others.

class InvitePlaySendBtnClickEvent private constructor(b: TrackEventBuilder<InvitePlaySendBtnClickEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<InvitePlaySendBtnClickEvent>(::InvitePlaySendBtnClickEvent)
}

class InvitePlaySendBtnSendSuccessEvent private constructor(b: TrackEventBuilder<InvitePlaySendBtnSendSuccessEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<InvitePlaySendBtnSendSuccessEvent>(::InvitePlaySendBtnSendSuccessEvent)
}

class InvitePlaySendBtnSendFailEvent private constructor(b: TrackEventBuilder<InvitePlaySendBtnSendFailEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<InvitePlaySendBtnSendFailEvent>(::InvitePlaySendBtnSendFailEvent)
}

class SearchInputEndEvent private constructor(b: TrackEventBuilder<SearchInputEndEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<SearchInputEndEvent>(::SearchInputEndEvent)
}

class SearchInputClickEvent private constructor(b: TrackEventBuilder<SearchInputClickEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<SearchInputClickEvent>(::SearchInputClickEvent)
}

class UserCardInviteBtnExposeEvent private constructor(b: TrackEventBuilder<UserCardInviteBtnExposeEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<UserCardInviteBtnExposeEvent>(::UserCardInviteBtnExposeEvent)
}

class UserCardInviteBtnClickEvent private constructor(b: TrackEventBuilder<UserCardInviteBtnClickEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<UserCardInviteBtnClickEvent>(::UserCardInviteBtnClickEvent)
}

class UserCardFollowBtnExposeEvent private constructor(b: TrackEventBuilder<UserCardFollowBtnExposeEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<UserCardFollowBtnExposeEvent>(::UserCardFollowBtnExposeEvent)
}

class UserCardFollowBtnClickEvent private constructor(b: TrackEventBuilder<UserCardFollowBtnClickEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<UserCardFollowBtnClickEvent>(::UserCardFollowBtnClickEvent)
}

class UserCardUnfollowBtnClickEvent private constructor(b: TrackEventBuilder<UserCardUnfollowBtnClickEvent>) : BaseTrackEvent(b) {
    class Builder : TrackEventBuilder<UserCardUnfollowBtnClickEvent>(::UserCardUnfollowBtnClickEvent)
}
