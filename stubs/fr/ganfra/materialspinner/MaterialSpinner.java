/*
 * Stand-in for the material-spinner library's MaterialSpinner, which no reachable registry
 * serves. A plain Spinner: the layout inflater builds it, and ChangeDNSActivity uses only
 * what Spinner already has (setAdapter, setOnItemSelectedListener, setSelection).
 */
package fr.ganfra.materialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MaterialSpinner extends Spinner {

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
