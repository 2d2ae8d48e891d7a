/*
 * Models the gate's steps as a sealed set, so a `when` over them can be exhaustive; only Failed
 * carries data, its message string.
 */
package ir.ixleza.wallet.ui.screens

/** مراحل دروازه. */
internal sealed class GateStep {
    data object Idle : GateStep()
    data object NeedPermission : GateStep()
    data object Downloading : GateStep()
    data object Ready : GateStep()
    data class Failed(val message: String) : GateStep()
}
