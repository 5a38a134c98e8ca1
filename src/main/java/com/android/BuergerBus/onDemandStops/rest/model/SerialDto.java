package com.android.BuergerBus.onDemandStops.rest.model;

/**
 * Request body of SerialService.checkSerialKey. Nothing builds one yet, so it carries no fields.
 */
public class SerialDto {
}
