package com.android.BuergerBus.onDemandStops.rest.model;

/**
 * POJO for the csv statistic POST request JSON.
 */
public class CsvStatisticRequestDto {

    /**
     * The snake_case name is kept because it becomes the JSON key of the request.
     */
    private CsvStatisticDto csv_statistic;

    public CsvStatisticRequestDto(CsvStatisticDto csvStatisticDto) {
        this.csv_statistic = csvStatisticDto;
    }
}
