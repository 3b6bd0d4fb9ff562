/*
 * The init request, whose data object carries only the type "init".
 */
package com.dorteria.android.client2.utils;

public class ApiPtInitData extends ApiProtocolHeader {
    public ApiPtInitData() {
        super("init");
    }
}
