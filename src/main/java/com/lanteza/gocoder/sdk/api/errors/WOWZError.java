/*
 * Pairs an integer code with a description. The public String constructor leaves the code at 0;
 * only subclasses such as WOWZStreamingError can set a code, through the protected constructor.
 */
package com.lanteza.gocoder.sdk.api.errors;

/**
 * An error code and its description.
 */
public class WOWZError {

    private int     mErrorCode = 0;
    private String  mErrorDescription = null;

    public WOWZError(String description) {
        mErrorDescription = description;
    }

    protected WOWZError(int code, String description) {
        mErrorCode = code;
        mErrorDescription = description;
    }

    /**
     * Copies the given error; a null error gives an empty one.
     */
    public WOWZError(WOWZError error) {
        // With null, both fields keep their defaults: code 0 and description null.
        if (error != null) {
            mErrorCode = error.mErrorCode;
            mErrorDescription = error.mErrorDescription;
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    @Override
    public String toString() {
        // Two labelled lines, which WOWZStatus appends after its own state line.
        return "Error code                        : " + mErrorCode
                + "\nError description                 : " + mErrorDescription;
    }
}
