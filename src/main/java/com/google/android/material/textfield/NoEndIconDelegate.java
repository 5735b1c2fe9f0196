package com.google.android.material.textfield;

import com.google.android.material.internal.CheckableImageButton;

import kotlin.text.StringsKt__AppendableKt;

public final class NoEndIconDelegate extends EndIconDelegate {
    
    public final byte classId;

    public NoEndIconDelegate(final EndCompoundLayout endCompoundLayout, final byte classId) {
        this.classId = classId;
        super(endCompoundLayout);
    }

    @Override
    public final void setUp() {
        // Only classId 1 does anything. It clears the stored long-click listener and the button's
        // own listener, then passes null to setIconClickable. Every other classId leaves the end
        // icon untouched.
        switch (this.classId) {
            case 1: {
                EndCompoundLayout endLayout = this.endLayout;
                endLayout.endIconOnLongClickListener = null;
                CheckableImageButton endIconView = endLayout.endIconView;
                endIconView.setOnLongClickListener(null);
                StringsKt__AppendableKt.setIconClickable(endIconView, null);
                return;
            }
            default: {
                return;
            }
        }
    }
}
