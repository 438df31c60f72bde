package ir.sollavik.customer.api.response;

/**
 * Adds no fields, so callers read only the inherited result and message.
 */
public class LoginResponse extends BaseResponse {
}
