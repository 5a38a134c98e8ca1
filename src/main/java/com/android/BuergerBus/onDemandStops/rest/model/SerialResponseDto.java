/*
 * Read-only result of a serial-key check, with validity flag, message, organization and product
 * type. With no setters or constructor, fields keep their defaults unless a JSON converter fills
 * them reflectively.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

public class SerialResponseDto {
    private boolean isValid;
    private String message;
    private String organizationName;
    private String productType;

    public boolean getIsValid() {
        return this.isValid;
    }

    public String getProductType() {
        return this.productType;
    }

    public String getMessage() {
        return this.message;
    }

    public String getOrganizationName() {
        return this.organizationName;
    }
}
