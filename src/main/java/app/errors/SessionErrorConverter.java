package app.errors;

import com.wt.sdk.SessionError;

import response.ErrorResponse;

/**
 * Maps an ErrorResponse code to a SessionError with a fixed label.
 */
public final class SessionErrorConverter {
    // Codes without a match fall back to the generic connection error.
    public static final SessionError toSessionError(ErrorResponse errorResponse) {
        // The default ignores errorResponse.message and uses its own fixed text. A null code also
        // lands here, because every check below tests for null first. errorResponse itself must be
        // non-null, or the first field read throws NullPointerException.
        SessionError sessionError = new SessionError(901, "GENERIC CONNECTION ERROR", "Error data is empty.");
        Integer code2 = errorResponse.code;
        // Each step keeps the previous result unless its own code matches. The codes are all
        // distinct, so at most one step fires and the order of checks does not change the outcome.
        // For example, 102 yields "USER NOT FOUND ERROR" with the response message, while 500
        // falls through to 901.
        SessionError sessionError2 = (code2 != null && code2.intValue() == 101) ? new SessionError(errorResponse.code, "USER GENERIC ERROR", errorResponse.message) : sessionError;
        Integer code3 = errorResponse.code;
        SessionError sessionError3 = (code3 != null && code3.intValue() == 102) ? new SessionError(errorResponse.code, "USER NOT FOUND ERROR", errorResponse.message) : sessionError2;
        Integer code4 = errorResponse.code;
        SessionError sessionError4 = (code4 != null && code4.intValue() == 103) ? new SessionError(errorResponse.code, "USER CLOSED ERROR", errorResponse.message) : sessionError3;
        Integer code5 = errorResponse.code;
        SessionError sessionError5 = (code5 != null && code5.intValue() == 104) ? new SessionError(errorResponse.code, "SUCH USER ALREADY EXIST IN SESSION ERROR", errorResponse.message) : sessionError4;
        Integer code6 = errorResponse.code;
        SessionError sessionError6 = (code6 != null && code6.intValue() == 201) ? new SessionError(errorResponse.code, "SESSION GENERIC ERROR", errorResponse.message) : sessionError5;
        Integer code7 = errorResponse.code;
        SessionError sessionError7 = (code7 != null && code7.intValue() == 203) ? new SessionError(errorResponse.code, "SESSION CLOSED ERROR", errorResponse.message) : sessionError6;
        Integer code8 = errorResponse.code;
        SessionError sessionError8 = (code8 != null && code8.intValue() == 303) ? new SessionError(errorResponse.code, "MEDIA ENDPOINT ERROR", errorResponse.message) : sessionError7;
        Integer code9 = errorResponse.code;
        SessionError sessionError9 = (code9 != null && code9.intValue() == 801) ? new SessionError(errorResponse.code, "TRANSPORT REQUEST ERROR", errorResponse.message) : sessionError8;
        Integer code10 = errorResponse.code;
        SessionError sessionError10 = (code10 != null && code10.intValue() == 802) ? new SessionError(errorResponse.code, "TRANSPORT RESPONSE ERROR", errorResponse.message) : sessionError9;
        Integer code11 = errorResponse.code;
        SessionError sessionError11 = (code11 != null && code11.intValue() == 803) ? new SessionError(errorResponse.code, "TRANSPORT ERROR", errorResponse.message) : sessionError10;
        Integer code12 = errorResponse.code;
        SessionError sessionError12 = (code12 != null && code12.intValue() == 999) ? new SessionError(errorResponse.code, "GENERIC ERROR", errorResponse.message) : sessionError11;
        Integer code13 = errorResponse.code;
        SessionError sessionError13 = (code13 != null && code13.intValue() == 105) ? new SessionError(errorResponse.code, "JOINED USER NOT STREAMING ERROR", errorResponse.message) : sessionError12;
        Integer code14 = errorResponse.code;
        SessionError sessionError14 = (code14 != null && code14.intValue() == 106) ? new SessionError(errorResponse.code, "USER NOT AUTHORIZED ERROR", errorResponse.message) : sessionError13;
        Integer code15 = errorResponse.code;
        // -1 has its own "UNKNOWN ERROR" label with the response message. It does not fall back to
        // 901.
        SessionError sessionError15 = (code15 != null && code15.intValue() == -1) ? new SessionError(errorResponse.code, "UNKNOWN ERROR", errorResponse.message) : sessionError14;
        Integer code16 = errorResponse.code;
        // 206 is checked last. It still wins only when the code is exactly 206.
        return (code16 != null && code16.intValue() == 206) ? new SessionError(errorResponse.code, "SESSION IS FULL ERROR", errorResponse.message) : sessionError15;
    }
}
