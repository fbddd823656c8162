// Stand-in for the Facebook SDK's FacebookRequestError (sign-in service, not served here): the type of GraphResponse.getError(), which the app reads.
package com.facebook;

/** Why a Graph request of the stand-in got no answer (no current token, or a path it does not serve). */
public final class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + errorMessage + "}";
    }
}
