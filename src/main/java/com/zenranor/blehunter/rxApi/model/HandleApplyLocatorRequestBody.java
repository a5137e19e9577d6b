/*
 * Body answering a pending locator application with its uuid and a state code. The class defines
 * "1" to accept and "2" to delete, and the constructor passes any state through unchecked.
 */
package com.zenranor.blehunter.rxApi.model;

public class HandleApplyLocatorRequestBody {
    public final static String STATE_ACCEPT = "1";
    public final static String STATE_DELETE = "2";
    public final String uuid;
    public final String state;

    public static HandleApplyLocatorRequestBody createHandleBody(String uuid, String state) {
        return new HandleApplyLocatorRequestBody(uuid, state);
    }

    public HandleApplyLocatorRequestBody(String uuid, String state) {
        this.uuid = uuid;
        this.state = state;
    }
}
