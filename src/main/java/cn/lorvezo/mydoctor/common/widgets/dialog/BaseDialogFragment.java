/*
 * Extends the support DialogFragment without adding any fields, methods or overrides.
 */
package cn.lorvezo.mydoctor.common.widgets.dialog;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
}
