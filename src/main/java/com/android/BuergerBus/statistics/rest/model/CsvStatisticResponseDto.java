/*
 * Reply to an upload; its data holds the server's crc32 for the received file, which the upload
 * callback compares with its own.
 */
package com.android.BuergerBus.statistics.rest.model;

public class CsvStatisticResponseDto {
    private CsvStatisticDto data;

    public CsvStatisticDto getData() {
        return data;
    }

    @Override
    public String toString() {
        return "CsvStatisticResponseDto{" +
                "data=" + data +
                '}';
    }
}
