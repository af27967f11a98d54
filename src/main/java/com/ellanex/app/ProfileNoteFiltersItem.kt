package com.ellanex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyDslKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3

/** ProfileScreen 노트 목록의 검색창과 유형·우선순위·상태 필터 행을 그리는 아이템. */
internal class ProfileNoteFiltersItem(
    private val noteSearchQuery: MutableState<String>,
    private val noteTypeFilter: MutableState<String>,
    private val notePriorityFilter: MutableState<String>,
    private val noteStatusFilter: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Runs each time the lazy list composes this item. All inputs come from the four states, so a
     * change to any of them recomposes the item.
     */
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C966@53677L3902:ProfileScreen.kt#mnsk44")
        // When the change flags report nothing new and the composer allows skipping, the whole
        // group is skipped and the previous UI stays as it was.
        if ((changed and 0x11) == 0x10 && composer.getSkipping()) {
            composer.skipToGroupEnd()
        } else {
            // Tracing is opt-in. The matching traceEventEnd below is guarded by the same check so
            // start and end always pair.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -626524730,
                    changed,
                    -1,
                    "com.ellanex.app.ProfileScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:966)",
                )
            }
            val fillMaxWidth = SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
            val horizontalPadding = Dp.constructor_impl(20f)
            val verticalPadding = Dp.constructor_impl(6f)
            // Column padding is 20 dp left and right and 6 dp top and bottom. Children are spaced
            // 8 dp apart.
            val columnModifier = PaddingKt.padding_VpY3zN4(fillMaxWidth, horizontalPadding, verticalPadding)
            val verticalArrangement = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(8f)) as Arrangement.Vertical
            val `noteSearchQuery$delegate` = noteSearchQuery
            val `noteTypeFilter$delegate` = noteTypeFilter
            val `notePriorityFilter$delegate` = notePriorityFilter
            val `noteStatusFilter$delegate` = noteStatusFilter
            // The flags passed to columnMeasurePolicy come from this value: (54 shr 3) = 6, 6 and
            // 0xe = 6, 6 and 0x70 = 0, so 6 is passed.
            val columnChanged = 54
            ComposerKt.sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
            val horizontalAlignment = Alignment.Companion.getStart()
            val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                verticalArrangement,
                horizontalAlignment,
                composer,
                ((columnChanged shr 3) and 0xe) or ((columnChanged shr 3) and 0x70),
            )
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val localMap = composer.getCurrentCompositionLocalMap()
            val materializeModifier = ComposedModifierKt.materializeModifier(composer, columnModifier)
            val constructor: Function0<ComposeUiNode> = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // The node below is only valid under a UI-node applier. Any other applier fails here
            // before a node is created.
            if (composer.getApplier() !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // A node is created only on first insertion. On later passes the existing node is
            // reused and only updated.
            if (composer.getInserting()) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater.constructor_impl(composer)
            Updater.set_impl_2(updater, columnMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
            Updater.set_impl_2(updater, localMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
            val setCompositeKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
            // The composite key hash is pushed to the node only on insertion or when it differs
            // from the remembered value. This avoids a redundant set on every recomposition.
            if (updater.getInserting() || updater.rememberedValue() != compositeKeyHash) {
                updater.updateRememberedValue(compositeKeyHash)
                updater.apply(compositeKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl_2(updater, materializeModifier, ComposeUiNode.Companion.getSetModifier())
            ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            ComposerKt.sourceInformationMarkerStart(
                composer,
                1789715375,
                "C987@55242L360,975@54194L24,978@54585L458,973@54062L1660,1000@56011L1538,997@55809L1740:ProfileScreen.kt#mnsk44",
            )
            val noteSearchQuery2 = `ProfileScreen$lambda$29`(`noteSearchQuery$delegate`)
            val shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(12f))
            val ellanexAccent = EllanexAccent
            // The unfocused border is white at 10% alpha. The focused border uses EllanexAccent.
            val unfocusedBorderColor = Color.`copy_wmQWz5c$default`(Color.Companion.getWhite_0d7_KjU(), 0.1f, 0.0f, 0.0f, 0.0f, 14, null)
            val outlinedTextFieldColors = OutlinedTextFieldDefaults.INSTANCE.colors_0hiis_0(Color.Companion.getWhite_0d7_KjU(),
                Color.Companion.getWhite_0d7_KjU(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, null, ellanexAccent, unfocusedBorderColor, 0L, 0L,
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, composer, 54, 432, 0, 0, 3072, 2147477500, 4095)
            val fillMaxWidth2 = SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
            // The search field is full width with a fixed 48 dp height.
            val fieldModifier = SizeKt.height_3ABfNKs(fillMaxWidth2, Dp.constructor_impl(48f))
            // The change handler is built only when nothing is remembered yet. It keeps the state
            // captured on first composition, even if a different MutableState is passed in later.
            composer.startReplaceGroup(-2020476467)
            ComposerKt.sourceInformation(composer, "CC(remember):ProfileScreen.kt#9igjgp")
            var rememberedValue = composer.rememberedValue()
            if (rememberedValue == Composer.Companion.getEmpty()) {
                // Each edit is written straight into noteSearchQuery, which recomposes this item
                // with the new text.
                rememberedValue = { it: String ->
                    `ProfileScreen$lambda$30`(`noteSearchQuery$delegate`, it)
                    Unit
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onValueChange = rememberedValue as Function1<String, Unit>
            composer.endReplaceGroup()
            OutlinedTextFieldKt.OutlinedTextField(
                noteSearchQuery2,
                onValueChange,
                fieldModifier,
                false,
                false,
                null,
                null,
                `ComposableSingletons$ProfileScreenKt`.INSTANCE.`getLambda_3$app_debug`(),
                `ComposableSingletons$ProfileScreenKt`.INSTANCE.`getLambda_4$app_debug`(),
                ComposableLambdaKt.rememberComposableLambda(
                    929428147,
                    true,
                    `ProfileScreenKt$ProfileScreen$7$1$2$1$7$1$2`(noteSearchQuery),
                    composer,
                    54,
                ),
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                true,
                0,
                0,
                null,
                shape,
                outlinedTextFieldColors,
                composer,
                918553008,
                12582912,
                0,
                1965176,
            )
            // Filter chips sit 6 dp apart in a horizontally scrolling row.
            val horizontalArrangement = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(6f)) as Arrangement.Horizontal
            val fillMaxWidth3 = SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
            composer.startReplaceGroup(-2020416809)
            ComposerKt.sourceInformation(composer, "CC(remember):ProfileScreen.kt#9igjgp")
            var rememberedValue2 = composer.rememberedValue()
            if (rememberedValue2 == Composer.Companion.getEmpty()) {
                // This is also remembered without keys, so the states captured here are fixed
                // after first composition. The row holds four type chips sharing noteTypeFilter,
                // then one priority chip and one status chip, in that order.
                rememberedValue2 = { lazyRow: LazyListScope ->
                    LazyListScope.`item$default`(lazyRow, null, null, ComposableLambdaKt.composableLambdaInstance(-346065062, true, `ProfileScreenKt$ProfileScreen$7$1$2$1$7$1$3$1$1`(`noteTypeFilter$delegate`)), 3, null)
                    LazyListScope.`item$default`(lazyRow, null, null, ComposableLambdaKt.composableLambdaInstance(773019907, true, `ProfileScreenKt$ProfileScreen$7$1$2$1$7$1$3$1$2`(`noteTypeFilter$delegate`)), 3, null)
                    LazyListScope.`item$default`(lazyRow, null, null, ComposableLambdaKt.composableLambdaInstance(339866402, true, `ProfileScreenKt$ProfileScreen$7$1$2$1$7$1$3$1$3`(`noteTypeFilter$delegate`)), 3, null)
                    LazyListScope.`item$default`(lazyRow, null, null, ComposableLambdaKt.composableLambdaInstance(-93287103, true, `ProfileScreenKt$ProfileScreen$7$1$2$1$7$1$3$1$4`(`noteTypeFilter$delegate`)), 3, null)
                    LazyListScope.`item$default`(lazyRow, null, null, ComposableLambdaKt.composableLambdaInstance(-526440608, true, `ProfileScreenKt$ProfileScreen$7$1$2$1$7$1$3$1$5`(`notePriorityFilter$delegate`)), 3, null)
                    LazyListScope.`item$default`(lazyRow, null, null, ComposableLambdaKt.composableLambdaInstance(-959594113, true, `ProfileScreenKt$ProfileScreen$7$1$2$1$7$1$3$1$6`(`noteStatusFilter$delegate`)), 3, null)
                    Unit
                }
                composer.updateRememberedValue(rememberedValue2)
            }
            @Suppress("UNCHECKED_CAST")
            val filterRowContent = rememberedValue2 as Function1<LazyListScope, Unit>
            composer.endReplaceGroup()
            LazyDslKt.LazyRow(
                fillMaxWidth3,
                null,
                null,
                false,
                horizontalArrangement,
                null,
                null,
                false,
                filterRowContent,
                composer,
                100687878,
                238,
            )
            // These ends close the markers opened for the content, Column, ReusableComposeNode,
            // Layout and Column in reverse order. endNode must come between them so the node
            // closes inside its own markers.
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
