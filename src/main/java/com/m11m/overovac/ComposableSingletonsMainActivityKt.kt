/*
 * Holds composable text lambdas for buttons and dialogs, each built once when the object is
 * initialized so callers reuse the same instance. Each lambda reads its string from resources when
 * composed, so it follows the current locale.
 */
package com.m11m.overovac

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

object ComposableSingletonsMainActivityKt {
    /**
     * The scan and scan-login labels alone set 18.sp; the rest keep the default text size.
     */
    internal val scanText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.scan), fontSize = 18.sp) }

    internal val scanLoginText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.scan_login), fontSize = 18.sp) }

    internal val addAccountText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.add_account)) }

    internal val editLabelText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.edit_label)) }

    /**
     * Differs from unpairText only in the Muted color, giving the same label a toned-down look.
     */
    internal val unpairMutedText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.unpair), color = Muted) }

    internal val unpairText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.unpair)) }

    /**
     * Shows the same cancel string as labelCancelText, but each is a separate instance.
     */
    internal val unpairCancelText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.cancel)) }

    /**
     * Unlike the RowScope lambdas, this has no receiver, so it fits slots that take a plain
     * composable lambda.
     */
    internal val unpairConfirmText: @Composable (() -> Unit) = @Composable { Text(text = stringResource(R.string.unpair_confirm)) }

    internal val yesText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.yes)) }

    internal val noText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.no)) }

    internal val confirmTitleText: @Composable (() -> Unit) = @Composable { Text(text = stringResource(R.string.confirm_title)) }

    internal val saveText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.save)) }

    internal val labelCancelText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.cancel)) }

    internal val labelText: @Composable (() -> Unit) = @Composable { Text(text = stringResource(R.string.label)) }

    internal val labelHintText: @Composable (() -> Unit) = @Composable { Text(text = stringResource(R.string.label_hint)) }
}
