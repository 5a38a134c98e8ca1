/*
 * Wraps the server's reply to a statistic upload, exposing the returned CsvStatisticDto, including
 * its crc32, through getData.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

/**
 * POJO for the csv statistic POST response JSON.
 */
public class CsvStatisticResponseDto {

    private CsvStatisticDto data;

    public CsvStatisticDto getData() {
        return data;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CsvStatisticResponseDto{");
        sb.append("data=").append(data);
        sb.append('}');
        return sb.toString();
    }
}
