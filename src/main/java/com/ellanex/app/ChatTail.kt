package com.ellanex.app

// ============= TAIL =============
enum class ChatTail { NONE, RIGHT, LEFT }
