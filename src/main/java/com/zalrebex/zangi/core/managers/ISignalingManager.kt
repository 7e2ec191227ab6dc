package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs

/**
 * Where the signalling hands its events on: call invites, registration results, network changes
 * and missed calls reported by push.
 */
interface ISignalingManager {

    fun actionInviteEvent(args: InviteEventArgs?, requestId: Int)

    fun actionNetworkChangeEventArgs(args: ZangiNetworkChangeEventArgs?)

    fun actionRegistrationEvent(args: RegistrationEventArgs?)

    fun missedPushNotify(number: String?, label: String?, email: String?)
}
