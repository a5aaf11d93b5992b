/*
 * Stand-in for the SuperBottomSheet library (not served), on material's BottomSheetDialogFragment: the
 * sheet's peek height, dim, expanded state, cancelling and touches below it follow the overridable settings.
 */
package com.andrefrsousa.superbottomsheet

import android.view.View
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class SuperBottomSheetFragment : BottomSheetDialogFragment() {
    open fun getPeekHeight(): Int = (resources.displayMetrics.heightPixels * 9) / 16
    open fun getDim(): Float = 0.5f
    open fun animateStatusBar(): Boolean = true
    open fun isSheetAlwaysExpanded(): Boolean = false
    open fun isSheetCancelableOnTouchOutside(): Boolean = true
    open fun isSheetCancelable(): Boolean = true
    open fun isTouchableBelow(): Boolean = false

    /** The behaviour of the sheet the dialog shows. */
    val behavior: BottomSheetBehavior<View>
        get() = BottomSheetBehavior.from(requireDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet)!!)

    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog ?: return
        isCancelable = isSheetCancelable()
        dialog.setCanceledOnTouchOutside(isSheetCancelableOnTouchOutside())
        dialog.window?.apply {
            setDimAmount(getDim())
            if (isTouchableBelow()) addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        }
        if (dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) == null) return
        behavior.apply {
            peekHeight = getPeekHeight()
            if (isSheetAlwaysExpanded()) {
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
            }
        }
    }
}
