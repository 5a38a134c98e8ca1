/*
 * Carries one statistic's type and CSV content for upload; the constructor leaves crc32 null and
 * there is no setter, so it only holds a value when the object is read from JSON, as in the
 * response.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

/**
 * Serializable DTO for sending {@link com.android.BuergerBus.db.model.CsvStatistic}s to the server.
 */
public class CsvStatisticDto {

    private String crc32;
    private String type;
    private String content;

    public CsvStatisticDto(String type, String content) {
        this.type = type;
        this.content = content;
    }

    public String getCrc32() {
        return crc32;
    }

    @Override
    public String toString() {
        return "CsvStatisticDto{" +
                "type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", crc32='" + crc32 + '\'' +
                '}';
    }
}
