/*
 * Row of the cdks table: a code and secret tied to a product variant. The order item, order and
 * sale time are filled in once the CDK is sold.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 卡密。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("cdks")
public class Cdk {

    @Id
    private Long id;

    private String code;

    private String secret;

    /**
     * Capacity may be null; allocation then counts the CDK as capacity 1.
     */
    private Integer capacity;

    private CdkStatus status;

    private Long productVariantId;

    private Long orderItemId;

    private Long orderId;

    private Instant soldAt;

    private Instant expireAt;

    private String remark;

    private Instant createdAt;

    public enum CdkStatus {
        AVAILABLE, SOLD
    }
}
