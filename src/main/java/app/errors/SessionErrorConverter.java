/*
 * Maps an ErrorResponse's numeric code to a SessionError with a fixed upper-case title and the
 * response's own message. Each code is tested in turn by a chain of conditional expressions, and
 * each test falls back to the result of the one before it. Because every test compares against a
 * different value, at most one matches. A null code or an unlisted code yields the 901 generic
 * connection error.
 */
package app.errors;

import com.wt.sdk.SessionError;

import response.ErrorResponse;

public final class SessionErrorConverter {
    // Codes without a match fall back to the generic connection error.
    public static final SessionError toSessionError(ErrorResponse errorResponse) {
        // The default carries code 901 and its own fixed message, not the response's message. It
        // is returned for a null code or, for example, for code 204, which no test below matches.
        SessionError sessionError = new SessionError(901, "GENERIC CONNECTION ERROR", "Error data is empty.");
        // The code is read once as an Integer, and each test checks for null before calling
        // intValue() so a null code is never unboxed.
        Integer code = errorResponse.code;
        SessionError sessionError2 = (code != null && code.intValue() == 101) ? new SessionError(errorResponse.code, "USER GENERIC ERROR", errorResponse.message) : sessionError;
        SessionError sessionError3 = (code != null && code.intValue() == 102) ? new SessionError(errorResponse.code, "USER NOT FOUND ERROR", errorResponse.message) : sessionError2;
        SessionError sessionError4 = (code != null && code.intValue() == 103) ? new SessionError(errorResponse.code, "USER CLOSED ERROR", errorResponse.message) : sessionError3;
        SessionError sessionError5 = (code != null && code.intValue() == 104) ? new SessionError(errorResponse.code, "SUCH USER ALREADY EXIST IN SESSION ERROR", errorResponse.message) : sessionError4;
        SessionError sessionError6 = (code != null && code.intValue() == 201) ? new SessionError(errorResponse.code, "SESSION GENERIC ERROR", errorResponse.message) : sessionError5;
        SessionError sessionError7 = (code != null && code.intValue() == 203) ? new SessionError(errorResponse.code, "SESSION CLOSED ERROR", errorResponse.message) : sessionError6;
        SessionError sessionError8 = (code != null && code.intValue() == 303) ? new SessionError(errorResponse.code, "MEDIA ENDPOINT ERROR", errorResponse.message) : sessionError7;
        SessionError sessionError9 = (code != null && code.intValue() == 801) ? new SessionError(errorResponse.code, "TRANSPORT REQUEST ERROR", errorResponse.message) : sessionError8;
        SessionError sessionError10 = (code != null && code.intValue() == 802) ? new SessionError(errorResponse.code, "TRANSPORT RESPONSE ERROR", errorResponse.message) : sessionError9;
        SessionError sessionError11 = (code != null && code.intValue() == 803) ? new SessionError(errorResponse.code, "TRANSPORT ERROR", errorResponse.message) : sessionError10;
        SessionError sessionError12 = (code != null && code.intValue() == 999) ? new SessionError(errorResponse.code, "GENERIC ERROR", errorResponse.message) : sessionError11;
        // Codes 105 and 106 are tested after 999, but the order does not change any result because
        // the tested values are distinct.
        SessionError sessionError13 = (code != null && code.intValue() == 105) ? new SessionError(errorResponse.code, "JOINED USER NOT STREAMING ERROR", errorResponse.message) : sessionError12;
        SessionError sessionError14 = (code != null && code.intValue() == 106) ? new SessionError(errorResponse.code, "USER NOT AUTHORIZED ERROR", errorResponse.message) : sessionError13;
        // -1 is matched like any other code: code -1 gives "UNKNOWN ERROR" with the response's
        // message rather than the 901 default.
        SessionError sessionError15 = (code != null && code.intValue() == -1) ? new SessionError(errorResponse.code, "UNKNOWN ERROR", errorResponse.message) : sessionError14;
        return (code != null && code.intValue() == 206) ? new SessionError(errorResponse.code, "SESSION IS FULL ERROR", errorResponse.message) : sessionError15;
    }
}
