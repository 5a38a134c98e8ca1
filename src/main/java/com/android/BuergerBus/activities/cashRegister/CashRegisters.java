package com.android.BuergerBus.activities.cashRegister;

/**
 * Enum holding different cash-registers that can be used throughout the source-code
 */
public enum CashRegisters {

    /**
     * The most basic cash-register
     */
    STANDARD_CASH_REGISTER,
    /**
     * Cash register that also tracks the amount of passengers
     */
    PASSENGER_COUNT_CASH_REGISTER,
    /**
     * Cash register working with a matrix of ticket-zones
     */
    ZONE_MATRIX_CASH_REGISTER;
}
