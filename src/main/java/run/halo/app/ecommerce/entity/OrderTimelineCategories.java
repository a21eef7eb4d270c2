/*
 * Plain string category codes for timeline entries, held in a constant-free enum.
 */
package run.halo.app.ecommerce.entity;

public enum OrderTimelineCategories {
    ;
    public static final String ORDER = "ORDER";
    public static final String PAYMENT = "PAYMENT";
    public static final String FULFILLMENT = "FULFILLMENT";
    public static final String NOTE = "NOTE";
}
