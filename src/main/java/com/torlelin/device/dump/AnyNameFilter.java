package com.torlelin.device.dump;

/**
 * Filter meaning no restriction; callers must check isAll before using getNames, which is null
 * here.
 */
final class   AnyNameFilter    extends NameFilter {

    //  ALL meaning every name is acceptable
    @Override
    public boolean isAll() {
        return true;
    }

    @Override
    public String [] getNames() {
        return null;
    }
}
