/*
 * Body of an upload request, wrapping exactly one CsvStatisticDto.
 */
package com.android.BuergerBus.statistics.rest.model;

public class CsvStatisticRequestDto {
    private CsvStatisticDto csv_statistic;

    public CsvStatisticRequestDto(CsvStatisticDto csvStatisticDto) {
        this.csv_statistic = csvStatisticDto;
    }
}
