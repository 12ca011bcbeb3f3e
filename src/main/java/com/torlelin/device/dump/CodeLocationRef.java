/*
 * Wraps any CodeLocatable so callers get a uniform reference. wrap maps null to null, wraps a
 * CodeLoc so that its location is read again on every call, returns an existing CodeLocationRef
 * unchanged, and for any other implementation copies its location once, at wrap time. unwrap gives
 * the wrapped CodeLoc back, or this reference when the location was copied.
 */
package com.torlelin.device.dump;

import com.torlelin.utils.CommonFuncs;

class CodeLocationRef implements CodeLocatable {

    /**
     * Set only when built from a CodeLoc; exactly one of this and codeLocation carries the
     * location.
     */
    private final CodeLoc wrapped;
    private final Object codeLocation;
    
    static CodeLocationRef wrap(CodeLocatable codeLocatableRef) {
        return codeLocatableRef == null ? null :
            codeLocatableRef instanceof CodeLoc ? new CodeLocationRef((CodeLoc) codeLocatableRef) :
            codeLocatableRef instanceof CodeLocationRef ? (CodeLocationRef) codeLocatableRef :
            new CodeLocationRef(codeLocatableRef);
    }
    
    private CodeLocationRef(CodeLoc codeLoc) {
        this.wrapped = codeLoc;
        this.codeLocation = null;
    }
    
    private CodeLocationRef(CodeLocatable codeLocatableRef) {
        this.wrapped = null;
        // Snapshot: later changes in the source object are not seen through this reference.
        this.codeLocation = codeLocatableRef.getCodeLocation();
    }
    
    @Override
    public Object getCodeLocation() {
        return wrapped == null?codeLocation:wrapped.getCodeLocation();
    }
    
    public CodeLocatable unwrap() {
        // CommonFuncs.coalesce chooses between the wrapped CodeLoc and this reference.
        return CommonFuncs.coalesce(wrapped, this);
    }
}
