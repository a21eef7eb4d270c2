/*
 * Row of the fulfillment_histories table recording one action on a fulfillment. The statuses
 * before and after are stored as plain strings, along with a message and an operator.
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
 * 履约状态变更记录。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("fulfillment_histories")
public class FulfillmentHistory {

    @Id
    private Long id;

    private Long fulfillmentId;

    private String action;

    private String statusBefore;

    private String statusAfter;

    private String message;

    private String operator;

    private Instant createdAt;
}
