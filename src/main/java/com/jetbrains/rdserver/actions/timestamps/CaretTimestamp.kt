package com.jetbrains.rdserver.actions.timestamps

import com.jetbrains.rd.ide.model.CaretTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp

/** A caret's offset and selection as the guest saw them; [EditorTimestamp] checks them against the editor's carets. */
class CaretTimestamp(model: CaretTimestampModel) : UpgradableTimestamp<CaretTimestampModel>(NAME, model) {
  companion object {
    val NAME: ActionTimestampKey<CaretTimestamp, CaretTimestampModel> = ActionTimestampKey("caret")
  }

  override fun getData(): CaretTimestampModel = model

  // Offsets are absolute, so the timestamp stays as it is.
  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult<ActionTimestamp> = TimestampUpgradeResult.Success(this)
}
