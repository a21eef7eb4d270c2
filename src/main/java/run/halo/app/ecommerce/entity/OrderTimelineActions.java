/*
 * String codes for events in an order's timeline, kept as plain constants so they can be stored
 * and compared as text.
 */
package run.halo.app.ecommerce.entity;

public enum OrderTimelineActions {
    /**
     * The lone semicolon declares zero enum constants, so the type only holds constants and has no
     * instances.
     */
    ;
    public static final String ORDER_CREATED = "ORDER_CREATED";
    public static final String PAYMENT_AUTHORIZING = "PAYMENT_AUTHORIZING";
    public static final String PAYMENT_FAILED = "PAYMENT_FAILED";
    public static final String PAYMENT_PAID = "PAYMENT_PAID";
    public static final String PAYMENT_MARKED_PAID = "PAYMENT_MARKED_PAID";
    public static final String FULFILLMENT_REQUESTED = "FULFILLMENT_REQUESTED";
    public static final String FULFILLMENT_STATUS_CHANGED =
        "FULFILLMENT_STATUS_CHANGED";
    public static final String ORDER_ARCHIVED = "ORDER_ARCHIVED";
    public static final String ADMIN_NOTE_ADDED = "ADMIN_NOTE_ADDED";

}
