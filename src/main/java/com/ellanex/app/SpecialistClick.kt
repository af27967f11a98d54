/*
 * Click handler that reports a specialist by handle, or by id when the handle is empty.
 */
package com.ellanex.app

internal class SpecialistClick(
    private val onSpecialist: (String) -> Unit,
    private val specialist: HomeApi.SpecialistItem
) : () -> Unit {
    override fun invoke() {
        val handle = this.specialist.handle
        this.onSpecialist(if (handle.isEmpty()) this.specialist.id else handle)
    }
}
