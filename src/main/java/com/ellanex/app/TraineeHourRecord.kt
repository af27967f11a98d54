package com.ellanex.app

/* ─── TRAINEE DATA ─── */


data class TraineeHourRecord(
    val id: String,
    val date: String,
    val hours: Int,
    val desc: String,
    val status: String
)
