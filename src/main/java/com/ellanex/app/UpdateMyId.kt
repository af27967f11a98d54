package com.ellanex.app

import androidx.compose.runtime.MutableState

/** ثبّت معرّفنا لمنع صوت الرسائل المرسلة محلياً. */
internal fun updateMyId(id: Int, myId: MutableState<Int>) {
    // Incoming messages with this sender id play no receive feedback.
    myId.value = id
}
