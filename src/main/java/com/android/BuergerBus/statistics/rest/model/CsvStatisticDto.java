/*
 * Carries one CSV file, with type holding the file name and content its text as the upload service
 * fills them; the constructor leaves crc32 unset, and it is read from server replies.
 */
package com.android.BuergerBus.statistics.rest.model;

public class CsvStatisticDto {

    private String type;
    private String content;
    private String crc32;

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
