/*
 * Each class only gives an event its own type; action, page, object type and the maps all come
 * from the builder. The private constructor leaves Builder()…build() as the only way to make one,
 * and nothing reaches the tracker until submit() is called on the built event.
 */
package com.taptap.sdk.relation.lite.internal.track

// The events of the invite lists and the user card; each is built and submitted like the others.

class InvitePlaySendBtnClickEvent private constructor(builder: TrackEventBuilder<InvitePlaySendBtnClickEvent>) : BaseTrackEvent(builder) {
    /**
     * Typical use: InvitePlaySendBtnClickEvent.Builder().page(p).putCtx(k, v).build().submit().
     */
    class Builder : TrackEventBuilder<InvitePlaySendBtnClickEvent>(::InvitePlaySendBtnClickEvent)
}

class InvitePlaySendBtnSendSuccessEvent private constructor(builder: TrackEventBuilder<InvitePlaySendBtnSendSuccessEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<InvitePlaySendBtnSendSuccessEvent>(::InvitePlaySendBtnSendSuccessEvent)
}

/**
 * Success and fail are told apart by type alone; any error detail has to go into ctx, args or
 * extras, as no class here adds a field.
 */
class InvitePlaySendBtnSendFailEvent private constructor(builder: TrackEventBuilder<InvitePlaySendBtnSendFailEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<InvitePlaySendBtnSendFailEvent>(::InvitePlaySendBtnSendFailEvent)
}

class SearchInputEndEvent private constructor(builder: TrackEventBuilder<SearchInputEndEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<SearchInputEndEvent>(::SearchInputEndEvent)
}

class SearchInputClickEvent private constructor(builder: TrackEventBuilder<SearchInputClickEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<SearchInputClickEvent>(::SearchInputClickEvent)
}

class UserCardInviteBtnExposeEvent private constructor(builder: TrackEventBuilder<UserCardInviteBtnExposeEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<UserCardInviteBtnExposeEvent>(::UserCardInviteBtnExposeEvent)
}

class UserCardInviteBtnClickEvent private constructor(builder: TrackEventBuilder<UserCardInviteBtnClickEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<UserCardInviteBtnClickEvent>(::UserCardInviteBtnClickEvent)
}

class UserCardFollowBtnExposeEvent private constructor(builder: TrackEventBuilder<UserCardFollowBtnExposeEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<UserCardFollowBtnExposeEvent>(::UserCardFollowBtnExposeEvent)
}

class UserCardFollowBtnClickEvent private constructor(builder: TrackEventBuilder<UserCardFollowBtnClickEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<UserCardFollowBtnClickEvent>(::UserCardFollowBtnClickEvent)
}

/**
 * The unfollow confirmation dialog does not build this class; it reports its confirm click through
 * RelationLiteTracker.click directly.
 */
class UserCardUnfollowBtnClickEvent private constructor(builder: TrackEventBuilder<UserCardUnfollowBtnClickEvent>) : BaseTrackEvent(builder) {
    class Builder : TrackEventBuilder<UserCardUnfollowBtnClickEvent>(::UserCardUnfollowBtnClickEvent)
}
