package com.m11m.overovac

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

/**
 * Each content lambda is stored once here, so every composition receives the same instance and
 * Compose can skip unchanged slots instead of allocating a new lambda per recomposition.
 */
object ComposableSingletonsMainActivityKt {
    /**
     * The RowScope receiver lets these fill row-scoped content slots, such as a button's content.
     */
    internal val lambda1261047953: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.scan), fontSize = 18.sp) }

    internal val lambdaNeg644390547: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.scan_login), fontSize = 18.sp) }

    internal val lambda631647142: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.add_account)) }

    internal val lambdaNeg2096501277: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.edit_label)) }

    /**
     * Two unpair labels: this one is tinted with Muted, the next uses the default text color.
     */
    internal val lambda1415396671: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.unpair), color = Muted) }

    internal val lambda1474146690: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.unpair)) }

    internal val lambdaNeg1873782720: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.cancel)) }

    /**
     * Lambdas without RowScope suit plain slots, such as a dialog title or a text field label.
     */
    internal val lambda231149562: @Composable (() -> Unit) = @Composable { Text(text = stringResource(R.string.unpair_confirm)) }

    internal val lambdaNeg1797125331: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.yes)) }

    internal val lambdaNeg1637304068: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.no)) }

    internal val lambdaNeg588844479: @Composable (() -> Unit) = @Composable { Text(text = stringResource(R.string.confirm_title)) }

    internal val lambdaNeg1421176635: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.save)) }

    internal val lambdaNeg744520236: @Composable (RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.cancel)) }

    internal val lambdaNeg159426855: @Composable (() -> Unit) = @Composable { Text(text = stringResource(R.string.label)) }

    internal val lambda2056310345: @Composable (() -> Unit) = @Composable { Text(text = stringResource(R.string.label_hint)) }
}
