/*
 * An immutable holder of an integer code with untyped data and detail objects. The fields are
 * public and final, so the getters and direct field access return the same values.
 */
package mivozo;

public final class CodedResult {
    public final Object data;
    public final Object detail;
    public final int code;

    public CodedResult(int code, Object data, Object detail) {
        this.code = code;
        this.data = data;
        this.detail = detail;
    }

    public final Object getData() {
        return this.data;
    }

    public final Object getDetail() {
        return this.detail;
    }

    public final int getCode() {
        return this.code;
    }
}
