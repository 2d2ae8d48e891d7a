package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each entry is built once, when this object is first used, so every call site shares the same
 * lambda instance and recomposition can treat it as unchanged. The int is the group key for that
 * lambda, so keys must stay distinct and unchanged.
 */
object `ComposableSingletons$RedeemDialogKt` {
  /**
   * false marks the lambda as untracked, because its body captures nothing that can change and so
   * nothing needs to be invalidated.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      2_056_399_362,
      false,
      `ComposableSingletons$RedeemDialogKt$1`.INSTANCE
  ) as Function2<Composer, Int, Unit>
  
  internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1_758_877_284,
      false,
      `ComposableSingletons$RedeemDialogKt$6`.INSTANCE
  ) as Function2<Composer, Int, Unit>
  
  /**
   * Function3 entries take a RowScope receiver, so they fit only in row-scoped content slots.
   */
  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -609_655_896,
      false,
      `ComposableSingletons$RedeemDialogKt$7`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>
  
  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1_178_189_753,
      false,
      `ComposableSingletons$RedeemDialogKt$8`.INSTANCE
  ) as Function2<Composer, Int, Unit>
  
  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1_885_552_560,
      false,
      `ComposableSingletons$RedeemDialogKt$9`.INSTANCE
  ) as Function2<Composer, Int, Unit>
  
  internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -270_574_863,
      false,
      `ComposableSingletons$RedeemDialogKt$10`.INSTANCE
  ) as Function2<Composer, Int, Unit>
  
  internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -2_080_861_608,
      false,
      `ComposableSingletons$RedeemDialogKt$11`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>
  
  internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -2_128_905_244,
      false,
      `ComposableSingletons$RedeemDialogKt$12`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>
  
  internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1_690_885_143,
      false,
      `ComposableSingletons$RedeemDialogKt$13`.INSTANCE
  ) as Function2<Composer, Int, Unit>
  
  /**
   * Entry numbers and the suffix of the referenced body do not run in step: lambda_10 uses $2,
   * while lambda_2 uses $6.
   */
  internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -891_258_437,
      false,
      `ComposableSingletons$RedeemDialogKt$2`.INSTANCE
  ) as Function2<Composer, Int, Unit>
  
  internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1_109_067_697,
      false,
      `ComposableSingletons$RedeemDialogKt$3`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>
  
  internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -2_074_861_740,
      false,
      `ComposableSingletons$RedeemDialogKt$4`.INSTANCE
  ) as Function2<Composer, Int, Unit>
  
  internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
      115_914_436,
      false,
      `ComposableSingletons$RedeemDialogKt$5`.INSTANCE
  ) as Function2<Composer, Int, Unit>
}
