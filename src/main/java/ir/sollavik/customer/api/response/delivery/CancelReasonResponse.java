/*
 * Adds no fields, so callers read only the inherited result and message.
 */
package ir.sollavik.customer.api.response.delivery;

import ir.sollavik.customer.api.response.BaseResponse;

public class CancelReasonResponse extends BaseResponse {
}
