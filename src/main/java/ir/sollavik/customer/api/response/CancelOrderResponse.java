/*
 * Adds no fields, so callers read only the inherited result and message.
 */
package ir.sollavik.customer.api.response;

public class CancelOrderResponse extends BaseResponse {
}
